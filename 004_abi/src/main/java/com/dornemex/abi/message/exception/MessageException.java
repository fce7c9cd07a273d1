/*
 * Base of the message-module exceptions. Its protected constructors let subclasses supply a
 * specific code. The public constructors that take no code default to MESSAGE (17200).
 */
package com.dornemex.abi.message.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class MessageException extends AbstractSystemException {

	private static final long serialVersionUID = 1712690840972325794L;

	protected MessageException(String message, Throwable e, int errorCode) {
		super(message, e, errorCode);
	}

	protected MessageException(Throwable e, int errorCode) {
		super(e, errorCode);
	}

	protected MessageException(String message, int errorCode) {
		super(message, errorCode);
	}

	/**
	 * Public, unlike the other constructors that take a code, so callers outside the package can
	 * pass any code directly.
	 */
	public MessageException(int errorCode) {
		super(errorCode);
	}

	public MessageException(Throwable e) {
		super(e, MessageErrorCode.MESSAGE);
	}

	public MessageException(String message) {
		super(message, MessageErrorCode.MESSAGE);
	}

}
