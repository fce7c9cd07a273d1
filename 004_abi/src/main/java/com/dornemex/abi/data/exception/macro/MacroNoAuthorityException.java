/*
 * Exception that passes macroId as its only string detail, together with MACRO_NOT_AUTH, to the
 * superclass constructor.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroNoAuthorityException extends AbstractMacroException {

    private static final long serialVersionUID = -1835798186238236970L;

    public MacroNoAuthorityException(String macroId) {
        super(macroId, ErrorCode.MACRO_NOT_AUTH);
    }
}
