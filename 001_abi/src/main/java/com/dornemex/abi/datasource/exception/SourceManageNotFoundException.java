/*
 * Signals that a requested data source is missing, carrying code SOURCE_MANAGE_NOT_FOUND, which is
 * 3401002.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageNotFoundException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838295L;

    public SourceManageNotFoundException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_NOT_FOUND);
    }

}
