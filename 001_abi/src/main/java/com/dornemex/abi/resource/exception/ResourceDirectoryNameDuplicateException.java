/*
 * Directory exception raised with no message or cause, carrying RESOURCE_DIRECTORY_NAME_DUPLICATE;
 * isExpectedStatus always returns true for it.
 */
package com.dornemex.abi.resource.exception;

public class ResourceDirectoryNameDuplicateException extends ResourceDirectoryManagementException {

	private static final long serialVersionUID = 7381924065910437131L;
	
	public ResourceDirectoryNameDuplicateException() {
        super(ErrorCode.RESOURCE_DIRECTORY_NAME_DUPLICATE);
    }

	public boolean isExpectedStatus() {
		return true;
	}

}
