/*
 * Code 2101023, either bare or wrapping a cause; neither form sets a message.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectSuperQueryNoSchemaAuthException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 6304892641280204365L;

    public SubjectSuperQueryNoSchemaAuthException() {
        super(ErrorCode.SUBJECT_SUPER_QUERY_NO_SCHEMA_AUTH);
    }

    public SubjectSuperQueryNoSchemaAuthException(Throwable e) {
        super(e, ErrorCode.SUBJECT_SUPER_QUERY_NO_SCHEMA_AUTH);
    }
    
}
