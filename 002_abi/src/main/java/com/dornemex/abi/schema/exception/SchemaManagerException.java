/*
 * Base class for the schema exceptions. Each constructor forwards its message, cause and integer
 * code unchanged to AbstractSystemException. Subclasses pick a code from ErrorCode through the
 * protected constructors. Only the cause-only constructor is public, and it sets the code to
 * ErrorCode.SCHEMA.
 */
package com.dornemex.abi.schema.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 方案管理相关异常基类
 */
public class SchemaManagerException extends AbstractSystemException {

	private static final long serialVersionUID = -449047789646469157L;

	protected SchemaManagerException(int errorCode) {
		super(errorCode);
	}

	protected SchemaManagerException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected SchemaManagerException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected SchemaManagerException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	public SchemaManagerException(Throwable cause) {
		super(cause, ErrorCode.SCHEMA);
	}
}
