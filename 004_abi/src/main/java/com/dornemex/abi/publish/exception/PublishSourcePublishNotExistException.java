/*
 * Missing-source error with the fixed code PUBLISH_SOURCE_PUBLISH_NOT_EXIST (2301006), grouped
 * under AbstractCascadePermissionException; isExpectedStatus answers true.
 */
package com.dornemex.abi.publish.exception;

public class PublishSourcePublishNotExistException extends AbstractCascadePermissionException {

    private static final long serialVersionUID = -6816787771463025225L;

    public PublishSourcePublishNotExistException() {
        super(ErrorCode.PUBLISH_SOURCE_PUBLISH_NOT_EXIST);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
