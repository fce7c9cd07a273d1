/*
 * Query-layer system exception with a numeric error code. The only public constructor takes a
 * cause and always applies DEFAULT_ERROR_CODE. Subclasses can pass other codes and messages
 * through the protected constructors.
 */
package com.dornemex.abi.query.api.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class QueryException extends AbstractSystemException {
    private static final long serialVersionUID = 2773369593921146479L;

    private static final int DEFAULT_ERROR_CODE = 402202;

    protected QueryException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }

    protected QueryException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    public QueryException(Throwable e) {
        super(e, DEFAULT_ERROR_CODE);
    }

    protected QueryException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected QueryException(int errorCode) {
        super(errorCode);
    }
}
