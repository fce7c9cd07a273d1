/*
 * Duplicate-name error with the fixed code PUBLISH_NAME_DUPLICATE_NOT_SAME_SOURCE, not
 * PUBLISH_NAME_DUPLICATE, which PublishSameSourceNameDuplicateException uses; isExpectedStatus
 * answers true.
 */
package com.dornemex.abi.publish.exception;

public class PublishNameDuplicateException extends PublishException {

    private static final long serialVersionUID = 6617286248691212939L;

    public PublishNameDuplicateException() {
        super(ErrorCode.PUBLISH_NAME_DUPLICATE_NOT_SAME_SOURCE);
    }

    public boolean isExpectedStatus() {
        return true;
    }
}
