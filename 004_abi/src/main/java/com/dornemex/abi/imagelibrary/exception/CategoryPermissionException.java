/*
 * Image library permission error. The public constructors that take a message fix the code to
 * CATEGORY_NO_PERMISSION, while the protected constructors and the public int constructor let the
 * caller or a subclass choose the code.
 */
package com.dornemex.abi.imagelibrary.exception;

public class CategoryPermissionException extends ImglibException {
	private static final long serialVersionUID = 7735089890544059051L;

	protected CategoryPermissionException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected CategoryPermissionException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected CategoryPermissionException(String message, int errorCode) {
		super(message, errorCode);
	}

	/**
	 * Takes any code as given; nothing checks it against ErrorCode.
	 */
	public CategoryPermissionException(int errorCode) {
		super(errorCode);
	}

	public CategoryPermissionException(String message, Throwable cause) {
		super(message, cause, ErrorCode.CATEGORY_NO_PERMISSION);
	}

	public CategoryPermissionException(String message) {
		super(message, ErrorCode.CATEGORY_NO_PERMISSION);
	}

}
