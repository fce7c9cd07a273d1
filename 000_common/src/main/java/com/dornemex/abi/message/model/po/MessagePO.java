/*
 * Carries one stored message through getters and setters. It holds the message's id, level, type,
 * business type and id, title, binary content, sender, send and effective dates, and app type.
 */
package com.dornemex.abi.message.model.po;

import java.util.Date;

/**
 * 消息（T_ABI_MESSAGE 的一行）
 */
public class MessagePO {

    private String messageId;
    private String messageLevel;
    /**
     * Holds the string code rather than the enum. For example, SYSTEM_NEWS is stored here as "3",
     * the code from MessageTypeEnum.
     */
    private String messageType;
    private String bizType;
    private String bizId;
    private String messageTitle;
    /**
     * The content is raw bytes, and no encoding is recorded here. Code that reads it must use the
     * same encoding as the code that wrote it.
     */
    private byte[] messageContent;
    private String senderId;
    private Date sendDate;
    private Date effectiveDate;
    private String appType;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageLevel() {
        return messageLevel;
    }

    public void setMessageLevel(String messageLevel) {
        this.messageLevel = messageLevel;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this object's
     * content.
     */
    public byte[] getMessageContent() {
        return messageContent;
    }

    /**
     * Keeps the caller's array, so later writes to that array through the caller's reference also
     * change this message.
     */
    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }
}
