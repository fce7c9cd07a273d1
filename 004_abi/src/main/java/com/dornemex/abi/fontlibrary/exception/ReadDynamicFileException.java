/*
 * Reading a dynamic temp file failed; wrapping a cause fills in READ_DYNAMIC_TEMP_FILE_ERROR, and
 * the other form takes message and code as given.
 */
package com.dornemex.abi.fontlibrary.exception;

public class ReadDynamicFileException extends FontLibException {
    public ReadDynamicFileException(final Throwable e) {
        super(ErrorCode.READ_DYNAMIC_TEMP_FILE_ERROR.getMessage(), e, ErrorCode.READ_DYNAMIC_TEMP_FILE_ERROR.getCode());
    }

    public ReadDynamicFileException(final String message, final int errorCode) {
        super(message, errorCode);
    }
}
