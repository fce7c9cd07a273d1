/*
 * Directory exception raised with no message or cause, carrying RESOURCE_DIRECTORY_NOT_FOUND;
 * isExpectedStatus always returns true for it.
 */
package com.dornemex.abi.resource.exception;

public class ResourceDirectoryNotFoundException extends ResourceDirectoryManagementException {

    private static final long serialVersionUID = 7381924065910437133L;

    public ResourceDirectoryNotFoundException() {
        super(ErrorCode.RESOURCE_DIRECTORY_NOT_FOUND);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
