/*
 * Carries the caller's text with code CASCADE_MAX_LIMIT (2300000 + 1014 = 2301014);
 * isExpectedStatus answers true.
 */
package com.dornemex.abi.publish.exception;

/**
 * description:级联推送过多级别异常类
 */
public class PublishOverMaxLevelException extends PublishException {

    public PublishOverMaxLevelException(String errMessage) {
        super(errMessage, ErrorCode.CASCADE_MAX_LIMIT);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
