/*
 * Raises the fixed full code 2011001 directly, with only a message and no cause.
 */
package com.dornemex.abi.data.exception;

public class FieldNotUniqueException extends AbstractSourceException {

	private static final long serialVersionUID = 6118851405112654613L;

	public FieldNotUniqueException(String msg) {
		super(msg, 2011001);
	}
}
