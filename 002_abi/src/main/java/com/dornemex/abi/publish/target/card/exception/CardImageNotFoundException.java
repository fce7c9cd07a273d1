/*
 * Image access failure that carries IMAGE_NOT_FOUND instead of IMAGE_ACCESS.
 */
package com.dornemex.abi.publish.target.card.exception;

public class CardImageNotFoundException extends CardImageAccessException {

	private static final long serialVersionUID = 2817324550806441068L;

	public CardImageNotFoundException(Throwable e) {
		super(e, ErrorCode.IMAGE_NOT_FOUND);
	}

}
