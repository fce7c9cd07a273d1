/*
 * Extends DBManageException rather than MacroException, and carries the macro code
 * NO_MACRO_MANAGE_PERM with no message or cause.
 */
package com.dornemex.abi.macro.exception;

import com.dornemex.abi.dbmanage.exception.DBManageException;

public class NoMacroManagePermException extends DBManageException {
    private static final long serialVersionUID = 3629312052942564800L;

    public NoMacroManagePermException() {
        super(ErrorCode.NO_MACRO_MANAGE_PERM);
    }
}
