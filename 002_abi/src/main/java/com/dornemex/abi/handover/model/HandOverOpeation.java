/*
 * Plain mutable holder of three user IDs, all null until set. Nothing here checks that they differ
 * or that the creator is one of the two parties.
 */
package com.dornemex.abi.handover.model;

/**
 * 业务交接操作记录（T_ABI_HO_OPERATION）：由谁把谁的资源交给谁
 */
public class HandOverOpeation {

    /**
     * 交接接收人
     */
    private String toUserId;

    /**
     * 交接来源人
     */
    private String fromUserId;

    /**
     * 操作人
     */
    private String creatorId;

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
