/*
 * Signals that deleting a data source was refused for lack of rights, tagged with code
 * SOURCE_MANAGE_DELETE_NOAUTH, which is 3401004.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageDeleteNoAuthException extends SourceManageException {

    private static final long serialVersionUID = -6069292385173838297L;

    public SourceManageDeleteNoAuthException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE_DELETE_NOAUTH);
    }

}
