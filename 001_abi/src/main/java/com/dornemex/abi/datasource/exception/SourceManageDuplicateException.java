/*
 * Reports a duplicate data source, by default with SOURCE_MANAGE_NAME_DUPLICATE. The two-argument
 * constructor lets the caller pass any other code.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageDuplicateException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838296L;

    public SourceManageDuplicateException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_NAME_DUPLICATE);
    }

    public SourceManageDuplicateException(String msg, int errorCode) {
        super(msg, errorCode);
    }
}
