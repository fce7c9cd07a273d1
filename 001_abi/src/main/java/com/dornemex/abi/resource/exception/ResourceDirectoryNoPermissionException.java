/*
 * Directory exception raised with no message or cause, carrying RESOURCE_DIRECTORY_NO_PERMISSION;
 * isExpectedStatus always returns true for it.
 */
package com.dornemex.abi.resource.exception;

public class ResourceDirectoryNoPermissionException extends ResourceDirectoryManagementException {

    private static final long serialVersionUID = 7381924065910437132L;

    public ResourceDirectoryNoPermissionException() {
        super(ErrorCode.RESOURCE_DIRECTORY_NO_PERMISSION);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
