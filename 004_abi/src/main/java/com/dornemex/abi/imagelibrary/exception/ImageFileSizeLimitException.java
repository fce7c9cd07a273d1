/*
 * Upload size error with code FILE_SIZE_LIMIT that wraps the triggering throwable and marks itself
 * as an expected status.
 */
package com.dornemex.abi.imagelibrary.exception;

public class ImageFileSizeLimitException extends ImglibException {

	private static final long serialVersionUID = -594254438145824892L;

	public ImageFileSizeLimitException(Throwable e) {
		super(e, ErrorCode.FILE_SIZE_LIMIT);
	}

	public ImageFileSizeLimitException(Throwable e, String message) {
		super(message, e, ErrorCode.FILE_SIZE_LIMIT);
	}

	/**
	 * Always returns true for this type, whichever constructor was used.
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
