/*
 * Shared parent for permission and missing-source publish errors, so callers can catch them
 * together; it only forwards an error code to PublishException.
 */
package com.dornemex.abi.publish.exception;

public class AbstractCascadePermissionException extends PublishException {

    private static final long serialVersionUID = -8100443796270512699L;

    public AbstractCascadePermissionException(int errorCode) {
        super(errorCode);
    }
}
