/*
 * Base for entity exceptions: each constructor adds 2070000 to the caller's sub code before
 * handing it to AbstractSourceException, so subclasses pass only a local number.
 */
package com.dornemex.abi.data.exception;

/**
 * Base exception for entity data sources; sub error codes are offset by 2070000.
 */
public abstract class AbstractEntityException extends AbstractSourceException {
	
	private static final long serialVersionUID = -4523446412819639350L;

	public AbstractEntityException(int subErrorCode) {
		// For example, sub code 101 becomes 2070101; a sub code of 10000 or more would reach the
		// 2080000 band used by MDD exceptions.
		super(2070000 + subErrorCode);
	}
	
	public AbstractEntityException(String message, Throwable e, int subErrorCode) {
		super(message, e, 2070000 + subErrorCode);
	}
	
	public AbstractEntityException(String message, int subErrorCode) {
		super(message, 2070000 + subErrorCode);
	}
	
	public AbstractEntityException(Throwable e, int subErrorCode) {
		super(e, 2070000 + subErrorCode);
	}
}
