/*
 * Wraps any throwable under the code SEND_EMAILS and reuses the cause's message as its own.
 */
package com.dornemex.abi.push.email.exception;

public class SendEmailsOtherException extends EmailException{

	private static final long serialVersionUID = -122701990444737107L;

	public SendEmailsOtherException(Throwable e) {
		super(e.getMessage(),e, ErrorCode.SEND_EMAILS);
	}

}
