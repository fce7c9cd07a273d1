/*
 * Message-module exception carrying the decrypt error code, 3300*1+2001 = 5301, together with the
 * caller's message.
 */
package com.dornemex.abi.message.exception;

public class MessageDecryptErrorException extends MessageException{
	private static final long serialVersionUID = -6069292385173838293L;

	public MessageDecryptErrorException(String message){
		super(message,MessageErrorCode.DECRYPT_ERROR);
	}
	
}
