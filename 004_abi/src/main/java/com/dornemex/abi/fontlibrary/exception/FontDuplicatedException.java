/*
 * Parent of the code and display-name duplicate errors; its no-arg form reports
 * FONT_DUPLICATED_EXCEPTION, for both repeated at once, and the others pass message, cause and
 * code through.
 */
package com.dornemex.abi.fontlibrary.exception;

public class FontDuplicatedException extends FontLibException {
    public FontDuplicatedException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public FontDuplicatedException(final String message, final Throwable e, final int errorCode) {
        super(message, e, errorCode);
    }

    public FontDuplicatedException() {
        super(ErrorCode.FONT_DUPLICATED_EXCEPTION.getMessage(), ErrorCode.FONT_DUPLICATED_EXCEPTION.getCode());
    }
}
