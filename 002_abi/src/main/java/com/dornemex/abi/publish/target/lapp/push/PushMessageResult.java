/*
 * Plain holder for a push result. Until a setter runs, the error code is 0, the message is null,
 * and success is false.
 */
package com.dornemex.abi.publish.target.lapp.push;

public class PushMessageResult extends AbstractPushMessageResult {

    /**
     * Backing fields for the error code and message declared in the abstract result.
     */
    private int errcode;
    private String errmsg;
    private boolean success;

    @Override
    public void setErrorCode(int errorCode) {
        this.errcode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return this.errcode;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errmsg = errorMessage;
    }

    @Override
    public String getErrorMessage() {
        return this.errmsg;
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
