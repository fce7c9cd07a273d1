/*
 * Wraps a kSQL translation failure and keeps it as cause, with sub-code 400 (code 2020400). It
 * answers true to isExpectedStatus.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Title: DBKSQLTranslateException.java
 * </p>
 * <p>
 * Description: kSQL转译导致的异常
 * </p>
 */
public class DBKSQLTranslateException extends AbstractDBSourceException {

    private static final long serialVersionUID = -7696445284815435561L;

    /**
     * @param e
     */
    public DBKSQLTranslateException(Exception e) {
        // Falls back to a fixed text when the wrapped exception has no message.
        super(null == e.getMessage() ? "kSQLTranUnknError": e.getMessage(), e, ErrorCode.TRANSLATE);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
