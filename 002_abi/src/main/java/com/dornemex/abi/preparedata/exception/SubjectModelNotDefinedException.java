/*
 * Uses a fixed message with SUBJECT_MODEL_NOT_DEFINED, code 2101003, and no cause;
 * isExpectedStatus returns true.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelNotDefinedException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -7612615981869734436L;

    public SubjectModelNotDefinedException() {
        super("Subject Model not Defined.", ErrorCode.SUBJECT_MODEL_NOT_DEFINED); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
    
    
}
