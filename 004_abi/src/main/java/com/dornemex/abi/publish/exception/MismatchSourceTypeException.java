/*
 * Carries a caller message and always uses code MISMATCH_SOURCETYPE, which is 2300000 + 1004 =
 * 2301004.
 */
package com.dornemex.abi.publish.exception;

public class MismatchSourceTypeException extends PublishException {

    private static final long serialVersionUID = -122701990444737108L;

    public MismatchSourceTypeException(String msg) {
        super(msg, ErrorCode.MISMATCH_SOURCETYPE);
    }
}
