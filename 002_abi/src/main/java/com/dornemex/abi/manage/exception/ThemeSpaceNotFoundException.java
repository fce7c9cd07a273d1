/*
 * Signals a missing theme space, code THEME_SPACE_NOT_FOUND, with no message.
 */
package com.dornemex.abi.manage.exception;

public class ThemeSpaceNotFoundException extends ThemeManagementException {
    
    public ThemeSpaceNotFoundException() {
        super(ErrorCode.THEME_SPACE_NOT_FOUND);
    }
    
}
