/*
 * Wraps an image access failure under IMAGE_ACCESS; the protected constructor lets subclasses
 * supply their own code.
 */
package com.dornemex.abi.publish.target.card.exception;

public class CardImageAccessException extends CardException {

	private static final long serialVersionUID = -3107872804553703806L;

	protected CardImageAccessException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}
	
	public CardImageAccessException(Throwable e){
		super(e,ErrorCode.IMAGE_ACCESS);
	}

}
