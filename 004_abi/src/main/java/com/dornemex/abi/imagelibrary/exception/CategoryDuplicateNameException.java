/*
 * Image library error for a category name clash, always carrying CATEGORY_DUPLICATE_NAME with a
 * caller-supplied message.
 */
package com.dornemex.abi.imagelibrary.exception;

public class CategoryDuplicateNameException extends ImglibException {
	private static final long serialVersionUID = -1870078155881591981L;

	public CategoryDuplicateNameException(String message) {
		super(message, ErrorCode.CATEGORY_DUPLICATE_NAME);
	}
}
