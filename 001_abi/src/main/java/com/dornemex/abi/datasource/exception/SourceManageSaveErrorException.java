/*
 * Reports a failed data source save under SOURCE_MANAGE_SAVE_ERROR, which is 3402001. The
 * two-argument form keeps the original exception as the cause.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageSaveErrorException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838298L;

    public SourceManageSaveErrorException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_SAVE_ERROR);
    }

    public SourceManageSaveErrorException(String msg, Throwable e) {
        super(msg, e, SourceManageErrorCode.SOURCE_MANAGE_SAVE_ERROR);
    }
}
