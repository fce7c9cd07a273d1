/*
 * Exception type for collaboration-space failures; every constructor passes an integer code,
 * normally one of the ErrorCode constants, straight to AbstractException along with any message or
 * cause.
 */
package com.dornemex.abi.collaborationspace.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 协作空间Exception
 *
 */
public class CollaborationSpaceException extends AbstractException {
	
	public CollaborationSpaceException(String msg, Throwable cause, int code) {
		super(msg, cause, code);
	}

	public CollaborationSpaceException(Throwable cause, int code) {
		super(cause, code);
	}
	
	public CollaborationSpaceException(String msg, int code) {
		super(msg, code);
	}
	
	public CollaborationSpaceException(int code) {
		super(code);
	}

}
