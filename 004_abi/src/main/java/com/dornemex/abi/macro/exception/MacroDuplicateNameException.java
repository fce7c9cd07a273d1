/*
 * Serializable macro exception that carries MACRO_DUPLICATE_NAME and is built with no message or
 * cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroDuplicateNameException extends MacroException {
    private static final long serialVersionUID = 2211709448764616799L;

    public MacroDuplicateNameException() {
        super(ErrorCode.MACRO_DUPLICATE_NAME);
    }
}
