/*
 * Error codes for the analysis center exceptions, visible only within this package.
 */
package com.dornemex.abi.publish.target.analysiscenter.exception;

class ErrorCode {

	/**
	 * Every code is PREFIX plus a suffix, e.g. 2313000 + 402 = 2313402. Keep the suffixes unique.
	 */
	private static final int PREFIX = 2313000;

	/**
	 * Suffix 999 is the general code used when a cause is wrapped.
	 */
	public static final int ANALYSIS_CENTER_MANAGE = PREFIX + 999;

	public static final int FOLDER_NAME_DUPLICATE = PREFIX + 402;

	public static final int FOLDER_NOT_EMPTY = PREFIX + 403;

}
