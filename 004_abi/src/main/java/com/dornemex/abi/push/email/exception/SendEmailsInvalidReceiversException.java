/*
 * Wraps a javax.mail SendFailedException under the code SEND_EMAILS_INVALIDRECEIVERS. It keeps the
 * original exception so that the message can be built from its invalid addresses.
 */
package com.dornemex.abi.push.email.exception;

import java.util.Arrays;

import javax.mail.SendFailedException;

/**
 * 接收人邮箱地址无效异常
 * 
 */
public class SendEmailsInvalidReceiversException extends EmailException {

	private static final long serialVersionUID = -122701990444737109L;

	private SendFailedException sendFailedException;

	public SendEmailsInvalidReceiversException(SendFailedException e) {
		super(e.getMessage(), e,ErrorCode.SEND_EMAILS_INVALIDRECEIVERS);
		this.sendFailedException=e;
	}

	@Override
	public String getMessage() {
		// Returns the rejected addresses in Arrays.toString form, "[first, second]". A null array
		// gives "null".
		return Arrays.toString(sendFailedException.getInvalidAddresses());
	}

}
