/*
 * Raised with code NO_DB_MANAGE_PERM; it carries no message key or cause.
 */
package com.dornemex.abi.dbmanage.exception;

public class NoDbManagePermException extends DBManageException {

    private static final long serialVersionUID = 3629312052942564899L;

    public NoDbManagePermException () {
        super(ErrorCode.NO_DB_MANAGE_PERM);
    }

}
