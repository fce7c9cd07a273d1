/*
 * Serializable macro exception that carries MACRO_NOT_FOUND, with no message or cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroNotFoundException extends MacroException {

    private static final long serialVersionUID = 6093364560748141440L;

    public MacroNotFoundException() {
        super(ErrorCode.MACRO_NOT_FOUND);
    }

}
