/*
 * Publish exception with the fixed error code 2301007 that reports itself as an expected status.
 */
package com.dornemex.abi.publish.exception;

public class PublishSourceSubjectNotExistException extends PublishException {

    private static final long serialVersionUID = -6816787771463025226L;

    public PublishSourceSubjectNotExistException() {
        super(2301007);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

}
