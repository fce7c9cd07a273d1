/*
 * Schema-permission exception under SQ_NO_SCHEMA_PERM_EXCEPTION, built from either a message or a
 * cause, since no constructor takes both.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

/**
 * schema权限不足异常
 *
 */
public class SuperQueryNoSchemaAuthException extends AbstractSourceException {

    private static final long serialVersionUID = 1833008370811151609L;

    public SuperQueryNoSchemaAuthException(String message) {
        super(message,ErrorCode.SQ_NO_SCHEMA_PERM_EXCEPTION);
    }

    public SuperQueryNoSchemaAuthException(Throwable cause) {
        super(cause,ErrorCode.SQ_NO_SCHEMA_PERM_EXCEPTION);
    }
}
