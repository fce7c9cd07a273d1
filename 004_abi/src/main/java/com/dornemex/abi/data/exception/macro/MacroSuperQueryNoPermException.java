/*
 * Wraps a caller-supplied message with the fixed MACRO_SUPER_QUERY_NO_PERM code; serialVersionUID
 * pins the serialized form.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroSuperQueryNoPermException extends AbstractMacroException {

    private static final long serialVersionUID = -6887783982438221264L;

    public MacroSuperQueryNoPermException(String message) {
        super(message, ErrorCode.MACRO_SUPER_QUERY_NO_PERM);
    }
}
