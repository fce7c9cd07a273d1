/*
 * Permission error whose getMessage returns the owner id given by the caller, or null when built
 * from the int constructor. Unlike PublishNoPermissionException, it defines no isExpectedStatus.
 */
package com.dornemex.abi.publish.exception;

public class PublishPermissionException extends AbstractCascadePermissionException {

    private static final long serialVersionUID = 2240715078600981936L;

    private String ownerId;

    public PublishPermissionException(String ownerId) {
        super(ErrorCode.PUBLISH_PERMISSION);
        this.ownerId = ownerId;
    }

    public PublishPermissionException(int errorCode) {
        super(errorCode);
    }

    @Override public String getMessage() {
        return this.ownerId;
    }
}
