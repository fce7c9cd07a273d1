/*
 * Serializable macro exception that carries MACRO_DUPLICATE_UID and is built with no message or
 * cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroDuplicateUidException extends MacroException {

    private static final long serialVersionUID = 3842111476738197657L;

    public MacroDuplicateUidException() {
        super(ErrorCode.MACRO_DUPLICATE_UID);
    }
}
