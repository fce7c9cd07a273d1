/*
 * Reports a missing font with FONT_NO_EXIST; wrapping a cause instead yields the generic 40277000
 * code from FontLibException.
 */
package com.dornemex.abi.fontlibrary.exception;

public class FontNoExistException extends FontLibException {
    public FontNoExistException(final Throwable throwable) {
        super(throwable);
    }

    public FontNoExistException() {
        super(ErrorCode.FONT_NO_EXIST.getMessage(), ErrorCode.FONT_NO_EXIST.getCode());
    }
}
