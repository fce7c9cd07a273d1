/*
 * Every constructor passes the fixed code 2012001 to SubjectDataModelingException, so all cron
 * parse failures share one code whether built from a message, a cause, or both.
 */
package com.dornemex.abi.data.exception;

public class CronExpressionParseException extends SubjectDataModelingException {

	private static final long serialVersionUID = 7961779895059145584L;

	public CronExpressionParseException(String message) {
		super(message, 2012001);
	}

	public CronExpressionParseException(String message, Throwable ex) {
		super(message, ex, 2012001);
	}

	public CronExpressionParseException(Throwable ex) {
		super(ex, 2012001);
	}
}
