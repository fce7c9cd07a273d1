/*
 * Owner counterpart with code 2101002, sharing the fixed message text of the non-owner form;
 * isExpectedStatus returns true.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelNotDefinedOwnerException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -1809722734106936344L;

    public SubjectModelNotDefinedOwnerException() {
        super("Subject Model not Defined.", ErrorCode.SUBJECT_MODEL_NOT_DEFINED_OWNER); 
    }

    public boolean isExpectedStatus() {
        return true;
    }
    
}
