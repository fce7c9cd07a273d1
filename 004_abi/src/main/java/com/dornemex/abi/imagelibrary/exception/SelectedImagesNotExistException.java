/*
 * Error carrying SELECTED_IMAGES_NOT_EXIST together with a caller-supplied message.
 */
package com.dornemex.abi.imagelibrary.exception;

public class SelectedImagesNotExistException extends ImglibException {
	private static final long serialVersionUID = 6813095756954873905L;

	public SelectedImagesNotExistException(String message) {
		super(message, ErrorCode.SELECTED_IMAGES_NOT_EXIST);
	}
}
