/*
 * Signals a repeated font display name and can be caught as FontDuplicatedException; the no-arg
 * and cause forms take FONT_DISPLAY_NAME_DUPLICATED's message and code, and the first constructor
 * takes both from the caller.
 */
package com.dornemex.abi.fontlibrary.exception;

public class FontDisplayNameDuplicatedException extends FontDuplicatedException {
    public FontDisplayNameDuplicatedException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public FontDisplayNameDuplicatedException(final Throwable e) {
        super(ErrorCode.FONT_DISPLAY_NAME_DUPLICATED.getMessage(), e, ErrorCode.FONT_DISPLAY_NAME_DUPLICATED.getCode());
    }

    public FontDisplayNameDuplicatedException() {
        super(ErrorCode.FONT_DISPLAY_NAME_DUPLICATED.getMessage(), ErrorCode.FONT_DISPLAY_NAME_DUPLICATED.getCode());
    }
}
