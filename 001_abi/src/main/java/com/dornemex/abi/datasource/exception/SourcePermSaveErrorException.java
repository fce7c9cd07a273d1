/*
 * Thrown by SourcePermDomain when replacing a source's grants fails. It carries code
 * SOURCE_PERM_SAVE_ERROR, which is 3403001, and the triggering exception as the cause.
 */
package com.dornemex.abi.datasource.exception;

public class SourcePermSaveErrorException extends SourceManageException{

    private static final long serialVersionUID = 5312096453173838298L;

    public SourcePermSaveErrorException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_PERM_SAVE_ERROR);
    }

    public SourcePermSaveErrorException(String msg, Throwable e) {
        super(msg, e, SourceManageErrorCode.SOURCE_PERM_SAVE_ERROR);
    }
}
