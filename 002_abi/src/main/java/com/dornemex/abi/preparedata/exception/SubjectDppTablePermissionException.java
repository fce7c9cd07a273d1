/*
 * Table-level permission failure with code 2101036. Callers may pass a cause, nothing, or a
 * message with a cause, and the code stays the same in each case.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppTablePermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 3616346316376813452L;

    public SubjectDppTablePermissionException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_TABLE_PERMISSION_EXCEPTION);
    }

    public SubjectDppTablePermissionException() {
        super(ErrorCode.SUBJECT_DPP_TABLE_PERMISSION_EXCEPTION);
    }

    public SubjectDppTablePermissionException(String message, Throwable e) {
        super(message, e, ErrorCode.SUBJECT_DPP_TABLE_PERMISSION_EXCEPTION);
    }

}
