/*
 * Image library error for an image name clash, always with code IMAGE_DUPLICATE_NAME.
 */
package com.dornemex.abi.imagelibrary.exception;

public class ImageDuplicateNameException extends ImglibException {
	private static final long serialVersionUID = -1870078155881591981L;

	public ImageDuplicateNameException(String message) {
		super(message, ErrorCode.IMAGE_DUPLICATE_NAME);
	}
}
