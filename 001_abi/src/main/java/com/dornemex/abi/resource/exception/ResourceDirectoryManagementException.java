/*
 * Base for the resource-directory exceptions, passing a message, cause and error code through to
 * AbstractSystemException. Only the constructor taking just a cause is public, and it fixes the
 * code to RESOURCE_DIRECTORY_PROGRAM_EXCEPTION. The protected ones let subclasses supply their own
 * code.
 */
package com.dornemex.abi.resource.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class ResourceDirectoryManagementException extends AbstractSystemException {
	private static final long serialVersionUID = 7381924065910437129L;

	public ResourceDirectoryManagementException (Throwable e) {
		super(e, ErrorCode.RESOURCE_DIRECTORY_PROGRAM_EXCEPTION);
	}
	
	protected ResourceDirectoryManagementException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	protected ResourceDirectoryManagementException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected ResourceDirectoryManagementException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected ResourceDirectoryManagementException(int errorCode) {
		super(errorCode);
	}

}
