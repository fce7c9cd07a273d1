/*
 * Exception that passes macroId as its only string detail, together with MACRO_NOT_FOUND, to the
 * superclass constructor.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroNotFoundException extends AbstractMacroException {

    private static final long serialVersionUID = -8050480859361513649L;

    public MacroNotFoundException(String macroId) {
        super(macroId, ErrorCode.MACRO_NOT_FOUND);
    }
}
