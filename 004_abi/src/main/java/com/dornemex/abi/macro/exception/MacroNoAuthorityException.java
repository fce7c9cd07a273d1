/*
 * Serializable macro exception that carries MACRO_NO_AUTH, with no message or cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroNoAuthorityException extends MacroException {

    private static final long serialVersionUID = -3986971203133064029L;

    public MacroNoAuthorityException() {
        super(ErrorCode.MACRO_NO_AUTH);
    }

}
