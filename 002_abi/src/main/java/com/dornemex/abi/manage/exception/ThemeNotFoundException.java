/*
 * Signals a missing theme with code THEME_ITEM_NOT_FOUND and no message; isExpectedStatus returns
 * true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeNotFoundException extends ThemeManagementException {

    private static final long serialVersionUID = 827215167136777395L;

    public ThemeNotFoundException() {
        super(ErrorCode.THEME_ITEM_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
