/*
 * Carries a fixed message and code 2101013, and reports isExpectedStatus as true; the owner
 * variant differs only in its code, 2101014.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelEntityDestroyedException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 8482703370921474673L;

    public SubjectModelEntityDestroyedException() {
        super("Subject Model Entity is damaged.", ErrorCode.SUBJECT_MODEL_ENTITY_DESTROYED); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
    
}
