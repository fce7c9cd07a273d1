/*
 * Message-module exception for deleting a message without permission, tagged with code 3300+1002 =
 * 4302.
 */
package com.dornemex.abi.message.exception;

public class MessageDeleteNoAuthException extends MessageException{
	private static final long serialVersionUID = -6069292385173838293L;

	public MessageDeleteNoAuthException(String message){
		super(message,MessageErrorCode.MESSAGE_DELETE_NOAUTH);
	}
}
