/*
 * Signals a repeated font code and can be caught as FontDuplicatedException; the no-arg and cause
 * forms use FONT_NAME_DUPLICATED, while the first constructor lets the caller set message and
 * code.
 */
package com.dornemex.abi.fontlibrary.exception;

public class FontCodeDuplicatedException extends FontDuplicatedException {
    public FontCodeDuplicatedException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public FontCodeDuplicatedException(final Throwable e) {
        super(ErrorCode.FONT_NAME_DUPLICATED.getMessage(), e, ErrorCode.FONT_NAME_DUPLICATED.getCode());
    }

    public FontCodeDuplicatedException() {
        super(ErrorCode.FONT_NAME_DUPLICATED.getMessage(), ErrorCode.FONT_NAME_DUPLICATED.getCode());
    }
}
