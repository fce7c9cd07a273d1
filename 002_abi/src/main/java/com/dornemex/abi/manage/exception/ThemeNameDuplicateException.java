/*
 * Signals a duplicate theme name with code THEME_ITEM_DUPLICATE_NAME; isExpectedStatus returns
 * true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeNameDuplicateException extends ThemeManagementException {

    private static final long serialVersionUID = 835222413305497464L;

    public ThemeNameDuplicateException() {
        super(ErrorCode.THEME_ITEM_DUPLICATE_NAME);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
