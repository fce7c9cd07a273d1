/*
 * Raised when the hand-over source does not exist. It carries only the HAND_OVER_SOURCE_NOT_EXIST
 * code and no message.
 */
package com.dornemex.abi.handover.exception;

/**
 * 交接源不存在，不是要指定用户的
 *
 * @title HandOverSourceNotExistException
 * @see com.dornemex.abi.handover.exception
 */
public class HandOverSourceNotExistException extends HandOverException {

    private static final long serialVersionUID = 1337320789541066828L;

    public HandOverSourceNotExistException() {
        super(ErrorCode.HAND_OVER_SOURCE_NOT_EXIST);
    }
}
