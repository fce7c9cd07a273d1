/*
 * Every constructor passes the fixed code 2011005 to SubjectDataModelingException, so persistence
 * failures carry one code whether built from a message, a cause, or both.
 */
package com.dornemex.abi.data.exception;

public class ModelPersistenceException extends SubjectDataModelingException {
	private static final long serialVersionUID = -5554350131671237040L;

	public ModelPersistenceException(String message) {
		super(message, 2011005);
	}

	public ModelPersistenceException(Throwable cause) {
		super(cause, 2011005);
	}

	public ModelPersistenceException(String message, Throwable ex) {
		super(message, ex, 2011005);
	}
}
