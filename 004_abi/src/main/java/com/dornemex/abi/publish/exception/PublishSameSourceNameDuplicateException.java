/*
 * Duplicate-name error with code PUBLISH_NAME_DUPLICATE (2301002), the counterpart of the
 * not-same-source code in PublishNameDuplicateException; isExpectedStatus answers true.
 */
package com.dornemex.abi.publish.exception;

public class PublishSameSourceNameDuplicateException extends PublishException {

    private static final long serialVersionUID = -219578846223898341L;

    public PublishSameSourceNameDuplicateException() {
        super(ErrorCode.PUBLISH_NAME_DUPLICATE);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
