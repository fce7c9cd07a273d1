/*
 * Raised when the user has no resources that can be handed over. It carries only the
 * NOTHING_TO_HAND_OVER code, with no message.
 */
package com.dornemex.abi.handover.exception;

/**
 * 用户没有资源可被交接
 *
 * @title NothingToHandOverException
 * @see com.dornemex.abi.handover.exception
 */
public class NothingToHandOverException extends HandOverException {

    private static final long serialVersionUID = -7053659623666265629L;

    public NothingToHandOverException() {
        super(ErrorCode.NOTHING_TO_HAND_OVER);
    }
}
