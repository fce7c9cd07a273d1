/*
 * Base exception for the lapp push target: a PublishException that carries an integer error code.
 * Every constructor passes straight through to the parent, and a bare cause defaults to
 * LAPP_YZJPUSH_ERROR (4300999).
 */
package com.dornemex.abi.publish.target.lapp.exception;

import com.dornemex.abi.publish.exception.PublishException;

public class LappException extends PublishException {
    private static final long serialVersionUID = -6692774543710692784L;

    public LappException(Throwable e) {
        this(e, ErrorCode.LAPP_YZJPUSH_ERROR);
    }

    public LappException(Throwable e, int errcode) {
        super(e, errcode);
    }

    public LappException(int errcode) {
        super(errcode);
    }

    public LappException(String mls, int errcode) {
        super(mls, errcode);
    }

    public LappException(String msg, Throwable cause, int errorCode) {
        super(msg, cause, errorCode);
    }
}
