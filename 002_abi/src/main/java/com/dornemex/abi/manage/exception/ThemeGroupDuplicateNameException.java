/*
 * Signals a duplicate theme group name with code THEME_GROUP_DUPLICATE_NAME and no message;
 * isExpectedStatus returns true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeGroupDuplicateNameException extends ThemeManagementException {

    private static final long serialVersionUID = 835222413305497464L;

    public ThemeGroupDuplicateNameException() {
        super(ErrorCode.THEME_GROUP_DUPLICATE_NAME);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
