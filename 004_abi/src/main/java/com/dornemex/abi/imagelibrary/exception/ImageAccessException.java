/*
 * Image reading error. Its one public constructor uses READ_IMAGE_ERROR; the protected ones let
 * subclasses such as ImageNotFoundException keep this type while supplying their own code.
 */
package com.dornemex.abi.imagelibrary.exception;

public class ImageAccessException extends ImglibException {
	private static final long serialVersionUID = 4312198411110152628L;

	protected ImageAccessException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected ImageAccessException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected ImageAccessException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected ImageAccessException(int errorCode) {
		super(errorCode);
	}

	public ImageAccessException(String message, Throwable cause) {
		super(message, cause, ErrorCode.READ_IMAGE_ERROR);
	}
}
