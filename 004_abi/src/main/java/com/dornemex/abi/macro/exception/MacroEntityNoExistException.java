/*
 * Serializable macro exception that carries MACRO_ENTITY_NO_EXIST and is built with no message or
 * cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroEntityNoExistException extends MacroException {
    private static final long serialVersionUID = 3087086057173267289L;

    public MacroEntityNoExistException() {
        super(ErrorCode.MACRO_ENTITY_NO_EXIST);
    }

}
