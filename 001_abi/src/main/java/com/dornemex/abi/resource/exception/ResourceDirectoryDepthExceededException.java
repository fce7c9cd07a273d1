/*
 * Directory exception raised with no message or cause, carrying RESOURCE_DIRECTORY_DEPTH_EXCEEDED;
 * its isExpectedStatus always returns true.
 */
package com.dornemex.abi.resource.exception;

public class ResourceDirectoryDepthExceededException extends ResourceDirectoryManagementException {

    private static final long serialVersionUID = 7381924065910437130L;

    public ResourceDirectoryDepthExceededException() {
        super(ErrorCode.RESOURCE_DIRECTORY_DEPTH_EXCEEDED);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
