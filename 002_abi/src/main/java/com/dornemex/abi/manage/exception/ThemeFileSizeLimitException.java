/*
 * Wraps a cause when a theme's file count exceeds its limit, tagged THEME_FILE_LIMIT, with
 * isExpectedStatus returning true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeFileSizeLimitException extends ThemeManagementException {

    private static final long serialVersionUID = -6069292385173838293L;
    
    public ThemeFileSizeLimitException(Throwable e) {
        super(e, ErrorCode.THEME_FILE_LIMIT);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
