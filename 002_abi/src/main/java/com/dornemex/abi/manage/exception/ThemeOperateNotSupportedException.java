/*
 * Signals an unsupported operation type, code THEME_OPERATE_NOT_SUPPORTED, with no message.
 */
package com.dornemex.abi.manage.exception;

public class ThemeOperateNotSupportedException extends ThemeManagementException {

    public ThemeOperateNotSupportedException() {
        super(ErrorCode.THEME_OPERATE_NOT_SUPPORTED);
    }

}
