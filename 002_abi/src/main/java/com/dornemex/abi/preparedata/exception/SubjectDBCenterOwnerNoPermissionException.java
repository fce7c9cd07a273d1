/*
 * Owner-level variant with code 2101015: it wraps a cause, and getMessage returns the owner name
 * passed in, which is null if null was given.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDBCenterOwnerNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    private String ownerName;
    
    public SubjectDBCenterOwnerNoPermissionException(Throwable e , String ownerName) {
        super(e, ErrorCode.SUBJECT_DBCENTER_OWNER_NO_PERMISSION);
        this.ownerName = ownerName;
    }

    @Override
    public String getMessage() {
        return ownerName;
    }

}
