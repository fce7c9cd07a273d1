/*
 * Mutable record of one hand-over, carrying the source id and the from, to and creator users, each
 * as an id and a name.
 */
package com.dornemex.abi.handover.model;

/**
 * 一次数据移交的记录：移交人、接收人、操作人及时间（毫秒）
 */
public class HandOverRecordVO {

    /**
     * Id of the handed-over source; nothing here checks it against the user fields.
     */
    private String sourceId;
    /**
     * Ids and display names are set separately, so a caller that changes one must change the other
     * too.
     */
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    private String toUserName;
    private String creatorId;
    private String creatorName;
    /**
     * A boxed Long, so it is null until set, and unboxing it into a long while null throws
     * NullPointerException.
     */
    private Long createTime;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
