/*
 * Base checked exception for card publishing: the public constructor wraps any cause under the
 * generic card-management code, and the protected ones let subclasses choose a specific ErrorCode.
 */
package com.dornemex.abi.publish.target.card.exception;

import com.dornemex.abi.publish.exception.PublishException;

public class CardException extends PublishException {

	private static final long serialVersionUID = 5976930966986154483L;

	public CardException(Throwable cause){
		super(cause, ErrorCode.PUBLISH_CARD_MANAGE);
	}

	protected CardException(int errorCode) {
		super(errorCode);
	}

	protected CardException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected CardException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected CardException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

}
