/*
 * Image library error carrying CATEGORY_NOT_EMPTY, raised either bare or with a message; both
 * constructors use the same code.
 */
package com.dornemex.abi.imagelibrary.exception;

public class CategoryNotEmptyException extends ImglibException {
	private static final long serialVersionUID = -1870078155881591981L;

	public CategoryNotEmptyException() {
		super(ErrorCode.CATEGORY_NOT_EMPTY);
	}

	public CategoryNotEmptyException(String message) {
		super(message, ErrorCode.CATEGORY_NOT_EMPTY);
	}

}
