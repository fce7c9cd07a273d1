/*
 * Macro exception with the caller's message and the general MACRO code, set through
 * MacroException(String).
 */
package com.dornemex.abi.macro.exception;

public class UnknownTypeException extends MacroException {
    private static final long serialVersionUID = -1933325124988446456L;

    public UnknownTypeException(String message) {
        super(message);
    }
}
