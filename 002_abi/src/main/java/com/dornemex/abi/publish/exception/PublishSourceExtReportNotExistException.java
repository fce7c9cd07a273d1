/*
 * Publish exception with the fixed error code 2301011; isExpectedStatus is overridden to return
 * true.
 */
package com.dornemex.abi.publish.exception;

public class PublishSourceExtReportNotExistException extends PublishException {

    private static final long serialVersionUID = -5158138813842680162L;

    public PublishSourceExtReportNotExistException() {
        super(2301011);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
