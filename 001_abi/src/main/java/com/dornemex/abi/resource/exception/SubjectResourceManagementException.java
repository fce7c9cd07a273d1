/*
 * Base for the subject-resource exceptions, forwarding a message, cause and error code to
 * AbstractSystemException. Its two public constructors take either a cause or a message, and both
 * fix the code to RESOURCE_PROGRAM_EXCEPTION. The protected ones let subclasses such as the
 * not-found and duplicate-name exceptions choose their own code.
 */
package com.dornemex.abi.resource.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class SubjectResourceManagementException extends AbstractSystemException {
	private static final long serialVersionUID = 7381924065910437128L;

	public SubjectResourceManagementException (Throwable e) {
		super(e, ErrorCode.RESOURCE_PROGRAM_EXCEPTION);
	}
	
	public SubjectResourceManagementException (String message) {
		super(message,ErrorCode.RESOURCE_PROGRAM_EXCEPTION);
	}

	protected SubjectResourceManagementException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected SubjectResourceManagementException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected SubjectResourceManagementException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected SubjectResourceManagementException(int errorCode) {
		super(errorCode);
	}


}
