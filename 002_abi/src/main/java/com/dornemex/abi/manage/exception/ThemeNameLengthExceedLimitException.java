/*
 * Signals an over-long theme name. The message is just the limit as text, so a limit of 50 gives
 * "50".
 */
package com.dornemex.abi.manage.exception;

public class ThemeNameLengthExceedLimitException extends ThemeManagementException {

    public ThemeNameLengthExceedLimitException(int limitLength) {
        super(limitLength + "", ErrorCode.THEME_NAME_LIMIT_LENGTH);
    }

}
