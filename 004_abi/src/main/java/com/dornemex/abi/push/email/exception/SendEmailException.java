/*
 * Wraps a mail-sending failure with a message and a cause. The public constructor fixes the code
 * to SEND_EMAIL_ERROR, while subclasses may pass their own code.
 */
package com.dornemex.abi.push.email.exception;

/**
 * 发送邮件异常（其他情况）
 *
 */
public class SendEmailException extends  EmailException{

	private static final long serialVersionUID = 1L;

	protected SendEmailException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}
	
	
	public SendEmailException(String message , Throwable cause) {
		super(message, cause, ErrorCode.SEND_EMAIL_ERROR);
	}

}
