/*
 * Intermediate base for connection and access failures. Each constructor forwards its sub-code,
 * for example CONNECT_OPEN (101), to AbstractDBSourceException, which turns it into 2020101.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

public abstract class AbstractDBConnectException extends AbstractDBSourceException {

    private static final long serialVersionUID = -4340744033666013672L;

    protected AbstractDBConnectException(String message, int ErrorCode) {
        super(message, ErrorCode);
    }

    protected AbstractDBConnectException(String message, Throwable e, int ErrorCode) {
        super(message, e, ErrorCode);
    }

    /**
     * @param subErrorCode
     */
    public AbstractDBConnectException(int subErrorCode) {
        super(subErrorCode);
    }
}
