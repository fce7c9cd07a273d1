/*
 * Code 2101021, either bare or with a cause and schema name. getMessage returns the stored schema
 * name, which stays null after the no-argument constructor.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectSuperQueryMissTableException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 1777661971676813508L;

    private String schemaName;

    public SubjectSuperQueryMissTableException() {
        super(ErrorCode.SUBJECT_SUPER_QUERY_MISS_TABLE);
    }

    public SubjectSuperQueryMissTableException(Throwable e, String schemaName) {
        super(e, ErrorCode.SUBJECT_SUPER_QUERY_MISS_TABLE);
        this.schemaName = schemaName;
    }

    @Override
    public String getMessage() {
        return schemaName;
    }

}
