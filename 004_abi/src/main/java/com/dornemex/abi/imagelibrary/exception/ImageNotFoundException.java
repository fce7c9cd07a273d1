/*
 * Not-found image error; as a subclass of ImageAccessException it is caught by handlers for that
 * type, but carries READ_IMAGE_NOT_FOUND.
 */
package com.dornemex.abi.imagelibrary.exception;

public class ImageNotFoundException extends ImageAccessException {
	private static final long serialVersionUID = 4312198411110152628L;

	public ImageNotFoundException(String message, Throwable cause) {
		super(message, cause, ErrorCode.READ_IMAGE_NOT_FOUND);
	}

	public ImageNotFoundException() {
		super(ErrorCode.READ_IMAGE_NOT_FOUND);
	}
}
