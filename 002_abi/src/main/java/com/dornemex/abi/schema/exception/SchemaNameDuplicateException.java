/*
 * Built from a caller's message with the ErrorCode.NAME_EXIST code. Its isExpectedStatus override
 * always answers true.
 */
package com.dornemex.abi.schema.exception;

/**
 * 方案名重复异常
 */
public class SchemaNameDuplicateException extends SchemaManagerException {

	private static final long serialVersionUID = -9083309116139947048L;

	public SchemaNameDuplicateException(String message) {
		super(message, ErrorCode.NAME_EXIST);
	}

	/**
	 * 消息为已知状态，非系统意料之外的异常
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
