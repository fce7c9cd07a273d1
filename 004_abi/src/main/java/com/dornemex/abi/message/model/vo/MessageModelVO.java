/*
 * A flat message record with identifiers, level, business type and title, its content as raw bytes
 * and its dates as Long values.
 */
package com.dornemex.abi.message.model.vo;

public class MessageModelVO {

    private String messageId;

    private String productLine;

    private String messageLevel;

    private String bizType;

    private String messageTitle;

    /**
     * Content is kept as bytes; their encoding is left to whoever fills and reads it.
     */
    private byte[] messageContent;

    /**
     * Dates are boxed Long values rather than Date, so each may be null; their unit is not fixed
     * here.
     */
    private Long effectiveDate;

    /**
     * The deletion flag is a String, not a boolean, and no values are checked here.
     */
    private String isDelete;

    private Long createDate;

    private Long modifyDate;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public String getMessageLevel() {
        return messageLevel;
    }

    public void setMessageLevel(String messageLevel) {
        this.messageLevel = messageLevel;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object.
     */
    public byte[] getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public Long getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(String isDelete) {
        this.isDelete = isDelete;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public Long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Long modifyDate) {
        this.modifyDate = modifyDate;
    }

}
