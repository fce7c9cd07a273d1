package com.dornemex.abi.schema.exception;

public class CustomSchemaException extends SchemaManagerException {
    /**
     * Message-only form; the error code is always CUSTOM_SCHEMA_LOAD_ERROR.
     */
    public CustomSchemaException(String message) {
        super(message, ErrorCode.CUSTOM_SCHEMA_LOAD_ERROR);
    }

    /**
     * Constructs an {@code CustomSchemaException} with the specified detail
     * message and cause.
     *
     * <p> Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message the detail message (which is saved for later retrieval by
     *                the {@link #getMessage()} method)
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is
     *                permitted, and indicates that the cause is nonexistent or
     *                unknown.)
     */
    public CustomSchemaException(String message, Throwable cause) {
        super(message, cause, ErrorCode.CUSTOM_SCHEMA_LOAD_ERROR);
    }

    /**
     * Unlike the other two constructors, this one uses the public base constructor, so the error
     * code is ErrorCode.SCHEMA, not CUSTOM_SCHEMA_LOAD_ERROR.
     */
    public CustomSchemaException(Throwable cause) {
        super(cause);
    }

}
