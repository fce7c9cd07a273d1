/*
 * A row bean linking one message to one receiver, with that receiver's read state and read date.
 */
package com.dornemex.abi.message.model.po;

import java.util.Date;

/**
 * 消息与接收人关系，isRead 为 MessageReadFlagEnum 的值
 */
public class MessageReceiverRelPO {

    /**
     * Identifies the relation row itself, separately from the message id and the receiver id it
     * joins.
     */
    private String messageReceiverRelId;
    private String messageId;
    private String receiverId;
    /**
     * Held as a String rather than a boolean so that it can carry the stored enum value as it is.
     */
    private String isRead;
    /**
     * Independent of isRead here: setting one never changes the other.
     */
    private Date readDate;

    public String getMessageReceiverRelId() {
        return messageReceiverRelId;
    }

    public void setMessageReceiverRelId(String messageReceiverRelId) {
        this.messageReceiverRelId = messageReceiverRelId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public Date getReadDate() {
        return readDate;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }
}
