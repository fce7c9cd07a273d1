/*
 * Bare subject failure with code 2101001 and no message or cause; isExpectedStatus is overridden
 * to return true.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectNotFoundPrepareDataException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 2134625908276503762L;

    public SubjectNotFoundPrepareDataException() {
        super(ErrorCode.SUBJECT_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

    
}
