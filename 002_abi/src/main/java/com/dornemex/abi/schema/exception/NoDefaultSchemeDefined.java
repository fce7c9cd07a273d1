/*
 * Schema exception built from a caller's message and the DEFAULT_SCHEMA_NOT_FOUND error code.
 */
package com.dornemex.abi.schema.exception;

public class NoDefaultSchemeDefined extends SchemaManagerException {
    public NoDefaultSchemeDefined(String message) {
        super(message, ErrorCode.DEFAULT_SCHEMA_NOT_FOUND);
    }
}
