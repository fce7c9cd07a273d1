/*
 * Message-module exception for invalid parameters, carrying code 3300+1001 = 4301 and the caller's
 * message.
 */
package com.dornemex.abi.message.exception;

public class MessageParamErrorException extends MessageException{

	private static final long serialVersionUID = -6069292385173838293L;

	public MessageParamErrorException(String message){
		super(message,MessageErrorCode.MESSAGE_PARAMS_ERROR);
	}
}
