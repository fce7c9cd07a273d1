/*
 * Raised when the user is already in a hand-over. It carries only the IS_IN_HAND_OVERING code.
 */
package com.dornemex.abi.handover.exception;

/**
 * 用户正在交接资源中
 */
public class IsInHandOveringException extends HandOverException {

    private static final long serialVersionUID = 1337320789541066828L;

    public IsInHandOveringException() {
        super(ErrorCode.IS_IN_HAND_OVERING);
    }
}
