/*
 * Extends the stored message record with per-receiver state (the relation id, receiver, read date
 * and read flag) plus a formatted send-date string; the detail view classes inherit these fields.
 */
package com.dornemex.abi.message.model.vo;

import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.util.DateUtils;

import java.util.Date;

public abstract class AbstractMessageDetailVO extends MessagePO {

    private String messageReceiverRelId;

    private String receiverId;

    private Date readDate;

    private String isRead;

    private String sendDateFormatStr;

    public String getMessageReceiverRelId() {
		return messageReceiverRelId;
	}

	public void setMessageReceiverRelId(String messageReceiverRelId) {
		this.messageReceiverRelId = messageReceiverRelId;
	}

	public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public Date getReadDate() {
        return readDate;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

	public String getSendDateFormatStr() {
		return sendDateFormatStr;
	}

	/**
	 * Takes a Date rather than a String and keeps only the text DateUtils produces for yyyy-MM-dd
	 * HH:mm:ss; the Date itself is not stored, so the getter and setter types differ.
	 */
	public void setSendDateFormatStr(Date sendDate) {
    	this.sendDateFormatStr = DateUtils.DateToString(sendDate, "yyyy-MM-dd HH:mm:ss");
	}

}
