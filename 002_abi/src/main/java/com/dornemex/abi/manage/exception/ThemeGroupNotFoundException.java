/*
 * Signals a missing theme group with code THEME_GROUP_NOT_FOUND and no message; isExpectedStatus
 * returns true.
 */
package com.dornemex.abi.manage.exception;

public class ThemeGroupNotFoundException extends ThemeManagementException {

    private static final long serialVersionUID = -1332462810863168290L;
    
    public ThemeGroupNotFoundException() {
        super(ErrorCode.THEME_GROUP_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
