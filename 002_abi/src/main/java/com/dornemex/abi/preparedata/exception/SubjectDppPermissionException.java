/*
 * Has the same three constructor shapes as the no-permission variant, all fixed to
 * SUBJECT_DPP_PERMISSION, 2101034; only the last one sets a message.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 3616346316376813452L;

    public SubjectDppPermissionException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_PERMISSION);
    }

    public SubjectDppPermissionException() {
        super(ErrorCode.SUBJECT_DPP_PERMISSION);
    }

    public SubjectDppPermissionException(String message, Throwable e) {
        super(message, e, ErrorCode.SUBJECT_DPP_PERMISSION);
    }

}
