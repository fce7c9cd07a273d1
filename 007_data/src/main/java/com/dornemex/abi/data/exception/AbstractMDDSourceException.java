/*
 * Base for MDD exceptions: every constructor adds 2080000 to the given sub code and passes the sum
 * to AbstractSourceException, keeping all MDD codes in one band.
 */
package com.dornemex.abi.data.exception;

/**
 * Base exception for MDD data sources; sub error codes are offset by 2080000.
 */
public abstract class AbstractMDDSourceException extends AbstractSourceException {

	private static final long serialVersionUID = 1051795132067711775L;

	public AbstractMDDSourceException(int subErrorCode) {
		// For example, sub code 5 becomes full code 2080005, and sub code 0 gives the band base
		// 2080000 itself.
		super(2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(String message, Throwable e, int subErrorCode) {
		super(message, e, 2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(String message, int subErrorCode) {
		super(message, 2080000 + subErrorCode);
	}

	public AbstractMDDSourceException(Throwable e, int subErrorCode) {
		super(e, 2080000 + subErrorCode);
	}
}
