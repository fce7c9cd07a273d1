/*
 * Cascade-permission exception with error code 2301014 that also carries a numeric limit.
 */
package com.dornemex.abi.publish.exception;

public class PublishCascadeMaxLimitException extends AbstractCascadePermissionException {

    private static final long serialVersionUID = -6816787771463025225L;

    private int publishCascadeMaxLimit;

    public PublishCascadeMaxLimitException(int publishCascadeMaxLimit) {
        super(2301014);
        this.publishCascadeMaxLimit = publishCascadeMaxLimit;
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

    /**
     * The message is only the stored limit as text: a limit of 5 yields "5".
     */
    @Override
    public String getMessage() {
        return String.valueOf(publishCascadeMaxLimit);
    }


}
