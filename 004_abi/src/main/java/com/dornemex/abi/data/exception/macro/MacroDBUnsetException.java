/*
 * Wraps a caller-supplied message with the fixed MACRO_DB_UNSET code; serialVersionUID pins the
 * serialized form.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroDBUnsetException extends AbstractMacroException {

    private static final long serialVersionUID = 5248949074950497890L;

    public MacroDBUnsetException(String message) {
        super(message, ErrorCode.MACRO_DB_UNSET);
    }

}
