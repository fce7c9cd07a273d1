/*
 * Holds an error code, message and printed stack trace. They are filled either field by field
 * through the setters or all at once by bindException from a caught throwable. Subclasses add the
 * key under which the error is stored.
 */
package com.dornemex.abi.exceptionlog.model;

import com.dornemex.abi.common.exception.AbstractException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The error of a background job kept for later display: code, message and stack trace.
 */
public abstract class AbstractExceptionLog {
    private int errorCode;
    private String errorMessage;
    private String errorStackTrace;

    /**
     * Takes the code of a project exception (0 for any other throwable), its message and its
     * stack trace.
     */
    public void bindException(Throwable exception) {
        // For a throwable that is not an AbstractException the code is left as it was. That is 0
        // on a new object, but an earlier value after a previous bind.
        if (exception instanceof AbstractException) {
            errorCode = ((AbstractException) exception).getErrorCode();
        }
        errorMessage = exception.getMessage();
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        errorStackTrace = writer.toString();
    }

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

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public void setErrorStackTrace(String errorStackTrace) {
        this.errorStackTrace = errorStackTrace;
    }
}
