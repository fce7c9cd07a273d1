/*
 * Base exception for business hand-over failures, built on the common system exception. Subclasses
 * pick a specific code through the protected constructors. The public cause-only and message-only
 * constructors fall back to the general HAND_OVER code.
 */
package com.dornemex.abi.handover.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 轻前台业务交接验证失败异常
 *
 * @title HandOverException
 */
public class HandOverException extends AbstractSystemException {

    private static final long serialVersionUID = 1337320789541066828L;

    protected HandOverException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }

    protected HandOverException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    protected HandOverException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * This is the only public constructor that takes an explicit code, and every no-argument
     * subclass in this package goes through it.
     */
    public HandOverException(int errorCode) {
        super(errorCode);
    }

    public HandOverException(Throwable e) {
        super(e, ErrorCode.HAND_OVER);
    }

    public HandOverException(String message) {
        super(message, ErrorCode.HAND_OVER);
    }

}
