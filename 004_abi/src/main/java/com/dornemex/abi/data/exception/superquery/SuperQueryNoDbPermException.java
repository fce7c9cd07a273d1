/*
 * Database-permission exception under SQ_NO_PERM_EXCEPTION that extends AbstractDBSourceException
 * and can be built from a message, a cause, or both.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

public class SuperQueryNoDbPermException extends AbstractDBSourceException {

    public SuperQueryNoDbPermException(String message, Throwable cause) {
        super(message, cause, ErrorCode.SQ_NO_PERM_EXCEPTION);
    }

    public SuperQueryNoDbPermException(String message) {
        super(message, ErrorCode.SQ_NO_PERM_EXCEPTION);
    }

    public SuperQueryNoDbPermException(Throwable cause) {
        super(cause, ErrorCode.SQ_NO_PERM_EXCEPTION);
    }
}
