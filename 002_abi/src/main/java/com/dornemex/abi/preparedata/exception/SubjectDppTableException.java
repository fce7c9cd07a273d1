/*
 * Wraps a cause under SUBJECT_DPP_TABLE_EXCEPTION, code 2101033, with no message of its own.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDppTableException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -4088280233498571254L;

    public SubjectDppTableException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_TABLE_EXCEPTION);
    }

}
