/*
 * Wraps a cause under SUBJECT_DPP_INSTANCE_EXCEPTION, 2101031, the first code after the unassigned
 * offsets 1026 to 1030.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppInstanceException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -3091015060327940895L;

    public SubjectDppInstanceException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_INSTANCE_EXCEPTION);
    }

}
