/*
 * Publish error with the fixed code PUBLISH_NO_OPERA_AUTH (2301016) and no message or cause;
 * isExpectedStatus always answers true.
 */
package com.dornemex.abi.publish.exception;

/**
 * @description:  异常拒绝类
 */
public class PublishNoOperAuthException extends PublishException {

    private static final long serialVersionUID = -6816787771463025225L;

    public PublishNoOperAuthException() {
        super(ErrorCode.PUBLISH_NO_OPERA_AUTH);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
