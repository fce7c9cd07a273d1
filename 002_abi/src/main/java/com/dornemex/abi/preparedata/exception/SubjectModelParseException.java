/*
 * Wraps a cause with a fixed message and passes SUBJECT_MODEL_NO_ENTITY, 2101005, as its code.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectModelParseException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 8482703370921474673L;

    public SubjectModelParseException(Throwable e) {
        super("Subject model parse error.", e, ErrorCode.SUBJECT_MODEL_NO_ENTITY); 
    }
    
}
