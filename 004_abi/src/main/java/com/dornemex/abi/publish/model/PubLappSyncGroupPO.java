/*
 * A row bean pairing a sync group id with a message id: two strings with no validation, read and
 * written through accessors.
 */
package com.dornemex.abi.publish.model;

/**
 * 轻应用同步分组与消息
 */
public class PubLappSyncGroupPO {

    private String groupId;
    private String messageId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
