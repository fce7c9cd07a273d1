/*
 * A row bean pairing a sync group id with a publish id; it has the same shape as the
 * group-to-message pair and no validation.
 */
package com.dornemex.abi.publish.model;

/**
 * 轻应用同步分组与发布
 */
public class PubLappSyncRecordPO {

    private String groupId;
    private String publishId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }
}
