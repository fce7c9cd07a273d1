/*
 * Wraps a cause under SUBJECT_DATA_SOURCE_DB_CONN_FAIL, 2101011, rather than the general
 * data-source code 2101009.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDBDataSourceException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 102540766034230507L;

    public SubjectDBDataSourceException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DATA_SOURCE_DB_CONN_FAIL);
    }

}
