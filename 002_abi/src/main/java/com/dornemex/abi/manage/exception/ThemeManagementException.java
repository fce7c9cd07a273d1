/*
 * Common parent of every theme management exception here, forwarding a message, a cause and an
 * error code to AbstractSystemException. Only the cause-only constructor is public, and it always
 * uses THEME_PROGRAM_EXCEPTION. The coded constructors are protected, so only subclasses pick
 * specific codes.
 */
package com.dornemex.abi.manage.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class ThemeManagementException extends AbstractSystemException {

    private static final long serialVersionUID = 6473607143904246488L;

    /**
     * Generic wrapper for unexpected failures; the code is fixed to THEME_PROGRAM_EXCEPTION.
     */
    public ThemeManagementException(Throwable e) {
        super(e, ErrorCode.THEME_PROGRAM_EXCEPTION);
    }
    
    protected ThemeManagementException(String message, Throwable throwable,
            int errorCode) {
        super(message, throwable, errorCode);
    }
    
    protected ThemeManagementException(String message, int errorCode) {
        super(message, errorCode);
    }
    
    protected ThemeManagementException(Throwable throwable,
                                int errorCode) {
        super(throwable, errorCode);
    }
    
    protected ThemeManagementException(int errorCode) {
        super(errorCode);
    }

}
