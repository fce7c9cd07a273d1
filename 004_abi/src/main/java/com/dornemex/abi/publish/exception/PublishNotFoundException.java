/*
 * Not-found publish error with the fixed code PUBLISH_NOT_FOUND (2301001) and no message;
 * isExpectedStatus always answers true.
 */
package com.dornemex.abi.publish.exception;

public class PublishNotFoundException extends PublishException {

    private static final long serialVersionUID = -6816787771463025224L;

    public PublishNotFoundException() {
        super(ErrorCode.PUBLISH_NOT_FOUND);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
