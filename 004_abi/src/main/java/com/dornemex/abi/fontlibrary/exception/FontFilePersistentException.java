/*
 * Font file persistence failure; wrapping a cause fills in FONT_FILE_PERSISTENT_FAILURE, and the
 * other form takes message and code as given.
 */
package com.dornemex.abi.fontlibrary.exception;

public class FontFilePersistentException extends FontLibException {
    public FontFilePersistentException(final Throwable e) {
        super(ErrorCode.FONT_FILE_PERSISTENT_FAILURE.getMessage(), e, ErrorCode.FONT_FILE_PERSISTENT_FAILURE.getCode());
    }

    public FontFilePersistentException(final String message, final int errorCode) {
        super(message, errorCode);
    }
}
