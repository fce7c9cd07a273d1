/*
 * Publish exception with the fixed error code 2301008 whose isExpectedStatus always returns true.
 */
package com.dornemex.abi.publish.exception;

public class PublishSourceDsbNotExistException extends PublishException {

    private static final long serialVersionUID = -6816787771463025226L;

    public PublishSourceDsbNotExistException() {
        super(2301008);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
