/*
 * Root exception for the macro module, extending AbstractException and tagging every instance with
 * an integer code from ErrorCode. Its protected constructors let subclasses pair a message or a
 * cause with their own specific code.
 */
package com.dornemex.abi.macro.exception;

import com.dornemex.abi.common.exception.AbstractException;

public class MacroException extends AbstractException {

    private static final long serialVersionUID = 2287220028027004968L;

    protected MacroException(String desc, Throwable cause, int errorCode) {
        super(desc, cause, errorCode);
    }

    protected MacroException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    protected MacroException(String desc, int errorCode) {
        super(desc, errorCode);
    }

    public MacroException(int errorCode) {
        super(errorCode);
    }

    /**
     * When no code is given, the general MACRO code is used.
     */
    public MacroException(Throwable cause) {
        super(cause, ErrorCode.MACRO);
    }

    public MacroException(String desc) {
        super(desc, ErrorCode.MACRO);
    }

}
