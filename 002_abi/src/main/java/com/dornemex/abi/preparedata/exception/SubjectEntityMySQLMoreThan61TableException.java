/*
 * Subject failure with code 2101016, built either bare or around a cause; neither form sets a
 * message, so callers rely on the code alone.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectEntityMySQLMoreThan61TableException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    public SubjectEntityMySQLMoreThan61TableException() {
        super(ErrorCode.SUBJECT_ENTITY_MYSQL_MORE_THAN_61_TABLE);
    }
    public SubjectEntityMySQLMoreThan61TableException(Throwable e) {
        super(e,ErrorCode.SUBJECT_ENTITY_MYSQL_MORE_THAN_61_TABLE);
    }
    
}
