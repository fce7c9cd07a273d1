/*
 * Directory exception raised with no message or cause, carrying RESOURCE_DIRECTORY_HAS_RESOURCES;
 * its isExpectedStatus always returns true.
 */
package com.dornemex.abi.resource.exception;

public class ResourceDirectoryHasResourcesException extends ResourceDirectoryManagementException {

    private static final long serialVersionUID = 7381924065910437134L;

    public ResourceDirectoryHasResourcesException() {
        super(ErrorCode.RESOURCE_DIRECTORY_HAS_RESOURCES);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
