/*
 * Uses SUBJECT_ENTITY_NOT_SUPPORT_QINGANALYSIS, code 2101018, with the same bare, cause and
 * message constructors as the entity permission failure, so a message and a cause cannot be
 * combined.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectEntityNotSupportAnalysisException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    public SubjectEntityNotSupportAnalysisException() {
        super(ErrorCode.SUBJECT_ENTITY_NOT_SUPPORT_QINGANALYSIS);
    }
    
    public SubjectEntityNotSupportAnalysisException(Throwable e) {
        super(e,ErrorCode.SUBJECT_ENTITY_NOT_SUPPORT_QINGANALYSIS);
    }
    
    public SubjectEntityNotSupportAnalysisException(String message) {
        super(message, ErrorCode.SUBJECT_ENTITY_NOT_SUPPORT_QINGANALYSIS);
    }
    
}
