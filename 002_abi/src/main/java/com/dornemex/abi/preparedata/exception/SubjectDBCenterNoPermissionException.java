/*
 * Subject failure with code 2101012, raised either around a cause or bare; neither form sets a
 * message.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDBCenterNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    public SubjectDBCenterNoPermissionException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DBCENTER_NO_PERMISSION);
    }

    public SubjectDBCenterNoPermissionException() {
        super(ErrorCode.SUBJECT_DBCENTER_NO_PERMISSION);
    }
    
}
