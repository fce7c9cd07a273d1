/*
 * Carries the fixed ERROR_CODE through AbstractException; LockFactory's lock() throws it when its
 * longest wait ends without the lock.
 */
package com.dornemex.abi.common.lock;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * A lock could not be obtained in the time allowed.
 */
public class LockRequireException extends AbstractException {

    private static final long serialVersionUID = -3342718409627115530L;

    /** Error code of a lock that was not obtained. */
    public static final int ERROR_CODE = 1000201;

    public LockRequireException(String message) {
        super(message, ERROR_CODE);
    }
}
