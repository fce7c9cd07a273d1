/*
 * Image type error carrying only the IMAGE_TYPE code, with no message.
 */
package com.dornemex.abi.imagelibrary.exception;

public class ImageTypeException extends ImglibException {
	public ImageTypeException() {
		super(ErrorCode.IMAGE_TYPE);
	}
}
