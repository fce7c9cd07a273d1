/*
 * Raised when kSQL is not supported. It carries no message, only sub-code KSQL_NOT_SUPPORT (401),
 * which gives code 2020401.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Title: DBKSQLNotSupportException.java
 * </p>
 * <p>
 * Description: 不支持kSQL的异常
 * </p>
 */
public class DBKSQLNotSupportException extends AbstractDBSourceException {

    private static final long serialVersionUID = -979208134508449688L;

    public DBKSQLNotSupportException() {
        super(ErrorCode.KSQL_NOT_SUPPORT);
    }

}
