/*
 * Signals a duplicate folder name with FOLDER_NAME_DUPLICATE and reports itself as an expected
 * status.
 */
package com.dornemex.abi.publish.target.card.exception;

public class CardGroupNameDuplicateException extends CardException {

	private static final long serialVersionUID = -3327715632991283070L;

	public CardGroupNameDuplicateException(){
		super(ErrorCode.FOLDER_NAME_DUPLICATE);
	}
	
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
}
