/*
 * Fixed set of message types, each tied to the string code stored for it. getMessageType returns
 * that code.
 */
package com.dornemex.abi.message.model;

public enum MessageTypeEnum {
	/**
	 * Types are stored as strings: "1" business news (delivered through receiver rows), "2"
	 * publish news and "3" system news (shown to everyone).
	 */
	BIZ_NEWS("1"), PUBLISH_NEWS("2"), SYSTEM_NEWS("3");

	private String messageType;

	public String getMessageType() {
		return messageType;
	}

	MessageTypeEnum(String messageType) {
		this.messageType = messageType;
	}
}
