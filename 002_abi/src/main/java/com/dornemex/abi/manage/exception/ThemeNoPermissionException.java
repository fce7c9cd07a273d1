/*
 * Signals a missing permission, code THEME_NO_PERMISSION, with no message.
 */
package com.dornemex.abi.manage.exception;

public class ThemeNoPermissionException extends ThemeManagementException {
    
    public ThemeNoPermissionException() {
        super(ErrorCode.THEME_NO_PERMISSION);
    }
}
