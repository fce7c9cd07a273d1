/*
 * Owner counterpart using code 2101004, with the same fixed message and no cause; isExpectedStatus
 * returns true.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelNoEntityOwnerException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -7522492574477567724L;
    
    public SubjectModelNoEntityOwnerException() {
        super("Subject Model No Entity.", ErrorCode.SUBJECT_MODEL_NO_ENTITY_OWNER); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
