/*
 * Schema exception built from a caller's message and the ErrorCode.NO_ALLOW_SHARE_ERROR code.
 */
package com.dornemex.abi.schema.exception;

public class NoAllowCancelException extends SchemaManagerException {
    public NoAllowCancelException(String message) {
        super(message, ErrorCode.NO_ALLOW_SHARE_ERROR);
    }

}
