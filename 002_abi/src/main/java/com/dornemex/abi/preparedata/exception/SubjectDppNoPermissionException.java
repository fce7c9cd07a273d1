/*
 * Signals code 2101019 in three forms: cause only, bare, or message with cause. Callers can
 * therefore add text without picking a code.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 3616346316376813452L;

    public SubjectDppNoPermissionException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_NO_PERMISSION);
    }

    public SubjectDppNoPermissionException() {
        super(ErrorCode.SUBJECT_DPP_NO_PERMISSION);
    }

    public SubjectDppNoPermissionException(String message, Throwable e) {
        super(message, e, ErrorCode.SUBJECT_DPP_NO_PERMISSION);
    }

}
