/*
 * Base for business-source exceptions: each constructor adds 2040000 to the caller's sub code
 * before passing it to AbstractSourceException, so subclasses supply only a small local number.
 */
package com.dornemex.abi.data.exception;

/**
 * Base exception for business data sources; sub error codes are offset by 2040000.
 */
public abstract class AbstractBizSourceException extends AbstractSourceException {

	private static final long serialVersionUID = -2681438232712033287L;

	public AbstractBizSourceException(int subErrorCode) {
		// For example, sub code 800 becomes full code 2040800.
		super(2040000 + subErrorCode);
	}

	public AbstractBizSourceException(String message, Throwable e, int subErrorCode) {
		super(message, e, 2040000 + subErrorCode);
	}

	public AbstractBizSourceException(String message, int subErrorCode) {
		super(message, 2040000 + subErrorCode);
	}

	public AbstractBizSourceException(Throwable e, int subErrorCode) {
		super(e, 2040000 + subErrorCode);
	}
}
