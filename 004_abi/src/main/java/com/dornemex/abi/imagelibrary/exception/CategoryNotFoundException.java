/*
 * Image library error carrying CATEGORY_NOT_FOUND, with a message and optionally the underlying
 * cause that led to it.
 */
package com.dornemex.abi.imagelibrary.exception;

public class CategoryNotFoundException extends ImglibException {
	private static final long serialVersionUID = 4312198411110152628L;

	public CategoryNotFoundException(String message, Throwable cause) {
		super(message, cause, ErrorCode.CATEGORY_NOT_FOUND);
	}

	public CategoryNotFoundException(String message) {
		super(message, ErrorCode.CATEGORY_NOT_FOUND);
	}

}
