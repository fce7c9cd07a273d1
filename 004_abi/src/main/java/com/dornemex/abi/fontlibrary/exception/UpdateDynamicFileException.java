/*
 * Updating a dynamic file failed; wrapping a cause fills in UPDATE_DYNAMIC_FILE_ERROR, and the
 * other form takes message and code as given.
 */
package com.dornemex.abi.fontlibrary.exception;

public class UpdateDynamicFileException extends FontLibException {
    public UpdateDynamicFileException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public UpdateDynamicFileException(final Throwable e) {
        super(ErrorCode.UPDATE_DYNAMIC_FILE_ERROR.getMessage(), e, ErrorCode.UPDATE_DYNAMIC_FILE_ERROR.getCode());
    }
}
