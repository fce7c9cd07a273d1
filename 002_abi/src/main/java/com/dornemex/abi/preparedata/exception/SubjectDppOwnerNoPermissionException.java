/*
 * Owner variant with code 2101020: it wraps a cause, and getMessage returns the owner name stored
 * here, or null if none was passed.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppOwnerNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 6447275152537798141L;

    private String ownerName;

    public SubjectDppOwnerNoPermissionException(Throwable e, String ownerName) {
        super(e, ErrorCode.SUBJECT_DPP_OWNER_NO_PERMISSION);
        this.ownerName = ownerName;
    }

    @Override
    public String getMessage() {
        return ownerName;
    }

}
