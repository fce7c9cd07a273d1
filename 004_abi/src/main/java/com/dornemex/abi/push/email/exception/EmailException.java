package com.dornemex.abi.push.email.exception;

import com.dornemex.abi.publish.exception.PublishException;

/**
 * 邮件exception的基类
 *
 */
public class EmailException  extends PublishException{

	private static final long serialVersionUID = -122701990444737107L;


	/**
	 * @param e
	 */
	public EmailException(Throwable e) {
		// Public construction always uses PUSH_MAIL_MANAGE (2314999). The protected constructors
		// let subclasses choose their own code.
		super(e,ErrorCode.PUSH_MAIL_MANAGE);
	}
	/**
	 * @param errorCode
	 */
	protected EmailException(int errorCode) {
		super(errorCode);
	}

	/**
	 * @param message
	 * @param errorCode
	 */
	protected EmailException(String message, int errorCode) {
		super(message, errorCode);
	}

	/**
	 * @param message
	 * @param cause
	 * @param errorCode
	 */
	protected EmailException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	/**
	 * @param e
	 * @param errorCode
	 */
	protected EmailException(Throwable e, int errorCode) {
		super(e, errorCode);
	}

}
