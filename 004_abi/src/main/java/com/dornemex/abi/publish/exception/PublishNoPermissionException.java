/*
 * Permission error whose message is the owner name given by the caller rather than a composed
 * text; isExpectedStatus answers true.
 */
package com.dornemex.abi.publish.exception;

public class PublishNoPermissionException extends AbstractCascadePermissionException {

    private static final long serialVersionUID = -8295308374937420082L;
    private String ownerName;

    public PublishNoPermissionException(String ownerName) {
        super(ErrorCode.PUBLISH_NO_PERMISSION);
        this.ownerName = ownerName;
    }

    public PublishNoPermissionException(int errorCode) {
        super(errorCode);
    }

    public boolean isExpectedStatus() {
        return true;
    }

    /**
     * When the int constructor is used, ownerName stays null, so this returns null.
     */
    @Override public String getMessage() {
        return this.ownerName;
    }
}
