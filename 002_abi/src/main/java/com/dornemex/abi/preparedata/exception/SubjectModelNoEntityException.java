/*
 * Uses a fixed message with SUBJECT_MODEL_NO_ENTITY, 2101005, and no cause; isExpectedStatus
 * returns true.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelNoEntityException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 8482703370921474673L;

    public SubjectModelNoEntityException() {
        super("Subject Model No Entity.", ErrorCode.SUBJECT_MODEL_NO_ENTITY); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
    
}
