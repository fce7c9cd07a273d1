/*
 * The uploaded font file is missing; the only constructor uses UPLOAD_FILE_NO_EXIST's message and
 * code.
 */
package com.dornemex.abi.fontlibrary.exception;

/***
 * 上传字体文件不存在异常
 */
public class UploadFileNoExistException extends FontLibException {
    public UploadFileNoExistException() {
        super(ErrorCode.UPLOAD_FILE_NO_EXIST.getMessage(),  ErrorCode.UPLOAD_FILE_NO_EXIST.getCode());
    }
}
