/*
 * Holds a refused server answer as an int error code and a message. The code is a primitive, so an
 * unset code reads as 0.
 */
package com.dornemex.abi.publish.lapp.model;

/**
 * A refused answer of the light-app server: its error code and message.
 */
public class HttpRequestErrorResult {
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
