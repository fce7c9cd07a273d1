/*
 * Owner counterpart of the destroyed-entity failure: it has the same fixed message and true
 * isExpectedStatus, but code SUBJECT_MODEL_ENTITY_DESTROYED_OWNER, 2101014.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelEntityDestroyedOwnerException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 8482703370921474673L;

    public SubjectModelEntityDestroyedOwnerException() {
        super("Subject Model Entity is damaged.", ErrorCode.SUBJECT_MODEL_ENTITY_DESTROYED_OWNER); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
    
}
