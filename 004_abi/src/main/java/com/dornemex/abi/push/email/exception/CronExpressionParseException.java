/*
 * Signals that a cron expression could not be parsed. Every constructor tags it with
 * ErrorCode.CRON_EXPRESSION, so a handler can tell it apart from other email errors by its code.
 */
package com.dornemex.abi.push.email.exception;

/**
 * cron表达式解析异常
 *
 */
public class CronExpressionParseException extends EmailException {

	private static final long serialVersionUID = 7961779895059145584L;
	/**
	 * @param message
	 */
	public CronExpressionParseException(String message) {
		super(message, ErrorCode.CRON_EXPRESSION);
	}

	/**
	 * @param message
	 * @param ex
	 */
	public CronExpressionParseException(String message, Throwable ex) {
		super(message, ex, ErrorCode.CRON_EXPRESSION);
	}

	/**
	 * @param ex
	 */
	public CronExpressionParseException(Throwable ex) {
		super(ex, ErrorCode.CRON_EXPRESSION);
	}


}
