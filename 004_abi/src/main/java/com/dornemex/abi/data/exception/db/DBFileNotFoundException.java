/*
 * Raised when a JSON file cannot be opened. It keeps the FileNotFoundException as cause and reuses
 * its message; sub-code 103 gives code 2020103.
 */
package com.dornemex.abi.data.exception.db;

import java.io.FileNotFoundException;

/**
 * <p>
 * Description: 打开Json文件时抛出文件找不到的异常
 * </p>
 *
 */
public class DBFileNotFoundException extends AbstractDBConnectException {
    private static final long serialVersionUID = -38196169041704627L;

    public DBFileNotFoundException(FileNotFoundException exception) {
        super(exception.getMessage(), exception, ErrorCode.FILE_NOT_FOUND);
    }
}
