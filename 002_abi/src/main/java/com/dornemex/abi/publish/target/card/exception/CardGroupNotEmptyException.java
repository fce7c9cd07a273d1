/*
 * Signals a folder that still holds content with FOLDER_NOT_EMPTY, marked as an expected status.
 */
package com.dornemex.abi.publish.target.card.exception;

public class CardGroupNotEmptyException extends CardException {

	private static final long serialVersionUID = 7948836264164597604L;

	public CardGroupNotEmptyException(){
		super(ErrorCode.FOLDER_NOT_EMPTY);
	}

	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
