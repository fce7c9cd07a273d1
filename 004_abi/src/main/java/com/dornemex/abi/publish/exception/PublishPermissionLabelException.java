/*
 * Errors about permission labels, built from a code with an optional cause. newDuplicateName is a
 * shortcut for PUBLISH_PERM_LABEL_DUPLICATE_NAME (2302001); any other label code has to be passed
 * to a constructor.
 */
package com.dornemex.abi.publish.exception;

public class PublishPermissionLabelException extends PublishException {

    private static final long serialVersionUID = 7938790284297968764L;

    public PublishPermissionLabelException(int errorCode) {
        super(errorCode);
    }

    public PublishPermissionLabelException(int errorCode, Throwable e) {
        super(e, errorCode);
    }

    public static PublishPermissionLabelException newDuplicateName() {
        return new PublishPermissionLabelException(ErrorCode.PUBLISH_PERM_LABEL_DUPLICATE_NAME);
    }

}
