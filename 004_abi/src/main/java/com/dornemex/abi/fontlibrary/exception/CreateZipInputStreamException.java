/*
 * Reports a failure to create a zip input stream, always with CREATE_ZIP_INPUT_STREAM_ERROR's
 * message and code.
 */
package com.dornemex.abi.fontlibrary.exception;

public class CreateZipInputStreamException extends FontLibException {
    public CreateZipInputStreamException() {
        super(ErrorCode.CREATE_ZIP_INPUT_STREAM_ERROR.getMessage(), ErrorCode.CREATE_ZIP_INPUT_STREAM_ERROR.getCode());
    }
}
