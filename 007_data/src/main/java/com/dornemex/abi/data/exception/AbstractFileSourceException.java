/*
 * Base for file-source exceptions: each constructor adds 2030000 to the caller's sub code before
 * passing it to AbstractSourceException, so subclasses supply only a local number.
 */
package com.dornemex.abi.data.exception;

/**
 * Base exception for file data sources; sub error codes are offset by 2030000.
 */
public abstract class AbstractFileSourceException extends AbstractSourceException {

	private static final long serialVersionUID = 5477317593595681794L;

	public AbstractFileSourceException(int subErrorCode) {
		// For example, sub code 300 becomes 2030300; a sub code of 10000 or more would reach the
		// 2040000 band used for business sources.
		super(2030000 + subErrorCode);
	}

	public AbstractFileSourceException(String message, Throwable e, int subErrorCode) {
		super(message, e, 2030000 + subErrorCode);
	}

	public AbstractFileSourceException(String message, int subErrorCode) {
		super(message, 2030000 + subErrorCode);
	}

	public AbstractFileSourceException(Throwable e, int subErrorCode) {
		super(e, 2030000 + subErrorCode);
	}
}
