/*
 * Defines the result of a push: an integer error code, an error message and a success flag, each
 * with a getter and setter.
 */
package com.dornemex.abi.publish.target.lapp.push;

public abstract class AbstractPushMessageResult {

    public abstract void setErrorCode(int errorCode);

    public abstract int getErrorCode();

    public abstract void setErrorMessage(String errorMessage);

    public abstract String getErrorMessage();

    public abstract void setSuccess(boolean success);

    public abstract boolean isSuccess();

}
