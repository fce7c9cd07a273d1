/*
 * Raised when the user lacks permission. It has no message and carries only the NO_PERMISSION
 * code.
 */
package com.dornemex.abi.handover.exception;

/**
 * 无权限异常
 *
 * @title HandOverNoPermissionException
 * @see com.dornemex.abi.handover.exception
 */
public class HandOverNoPermissionException extends HandOverException {

    private static final long serialVersionUID = 1337320789541066828L;

    public HandOverNoPermissionException() {
        super(ErrorCode.NO_PERMISSION);
    }
}
