/*
 * Signals deleting a theme group that still has content, code THEME_GROUP_NOT_EMPTY;
 * isExpectedStatus returns true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeGroupNotEmptyException extends ThemeManagementException {

    private static final long serialVersionUID = -1332462810863168290L;
    
    public ThemeGroupNotEmptyException() {
        super(ErrorCode.THEME_GROUP_NOT_EMPTY);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
