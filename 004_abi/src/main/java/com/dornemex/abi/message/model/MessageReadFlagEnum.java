/*
 * Read flag as string codes; UNREAD's "0" is the default when a receiver has no relation row.
 */
package com.dornemex.abi.message.model;

public enum MessageReadFlagEnum {
	UNREAD("0"), READ("1");

	private String isRead;

	public String getIsRead() {
		return isRead;
	}

	MessageReadFlagEnum(String isRead) {
		this.isRead = isRead;
	}

}
