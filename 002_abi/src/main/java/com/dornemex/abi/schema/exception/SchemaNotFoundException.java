/*
 * Built from a caller's message with the ErrorCode.NOT_FOUND code. Like the name-clash exception,
 * its isExpectedStatus override always answers true.
 */
package com.dornemex.abi.schema.exception;

public class SchemaNotFoundException extends SchemaManagerException {

	private static final long serialVersionUID = 2464576126485391343L;

	public SchemaNotFoundException(String message) {
		super(message, ErrorCode.NOT_FOUND);
	}

	/**
	 * 消息为已知状态，非系统意料之外的异常
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
