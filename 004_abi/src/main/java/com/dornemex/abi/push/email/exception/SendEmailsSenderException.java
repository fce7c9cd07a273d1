/*
 * Wraps a throwable under the code SEND_EMAILS_SENDER and reuses the cause's message as its own.
 */
package com.dornemex.abi.push.email.exception;

public class SendEmailsSenderException extends EmailException{

	private static final long serialVersionUID = -122701990444737108L;


	public SendEmailsSenderException(Throwable e) {
		super(e.getMessage(),e, ErrorCode.SEND_EMAILS_SENDER);
	}

}
