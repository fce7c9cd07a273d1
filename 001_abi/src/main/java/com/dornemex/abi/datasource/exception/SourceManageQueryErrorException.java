/*
 * Wraps a failed data source query under code SOURCE_MANAGE_QUERY_ERROR, which is 3402004. The
 * underlying cause can be attached or left out.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageQueryErrorException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838299L;

    public SourceManageQueryErrorException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_QUERY_ERROR);
    }

    public SourceManageQueryErrorException(String msg, Throwable e) {
        super(msg, e, SourceManageErrorCode.SOURCE_MANAGE_QUERY_ERROR);
    }
}
