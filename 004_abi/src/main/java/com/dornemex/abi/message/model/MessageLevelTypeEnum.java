/*
 * Message importance levels stored as string codes: "1" for normal and "2" for major.
 */
package com.dornemex.abi.message.model;

public enum MessageLevelTypeEnum {
	NORMAL_LEVEL("1"), MAJOR_LEVEL("2");

	private String messageLevel;

	public String getMessageLevel() {
		return messageLevel;
	}

	MessageLevelTypeEnum(String messageLevel) {
		this.messageLevel = messageLevel;
	}

}
