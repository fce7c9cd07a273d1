/*
 * Base of the image library exceptions, passing a message, cause and numeric code up to
 * AbstractSystemException. Protected constructors take an explicit code for subclasses; the public
 * ones always use PROGRAM_EXCEPTION.
 */
package com.dornemex.abi.imagelibrary.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class ImglibException extends AbstractSystemException {
	private static final long serialVersionUID = 7522553997361410819L;

	protected ImglibException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected ImglibException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected ImglibException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected ImglibException(int errorCode) {
		super(errorCode);
	}

	// system exception, errorCode:1100007
	public ImglibException(Throwable cause, String message) {
		super(message, cause, ErrorCode.PROGRAM_EXCEPTION);
	}

	public ImglibException(String message) {
		super(message, ErrorCode.PROGRAM_EXCEPTION);
	}

	public ImglibException(Throwable cause) {
		super(cause, ErrorCode.PROGRAM_EXCEPTION);
	}
}
