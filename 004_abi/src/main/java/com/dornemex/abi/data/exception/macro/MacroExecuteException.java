/*
 * Wraps a Throwable as the cause and tags it with EXE_ERROR; no message of its own is passed.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroExecuteException extends AbstractMacroException {

    private static final long serialVersionUID = 111234748449205627L;

    public MacroExecuteException(Throwable t) {
        super(t, ErrorCode.EXE_ERROR);
    }

}
