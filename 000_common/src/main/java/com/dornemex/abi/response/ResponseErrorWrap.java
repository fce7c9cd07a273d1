/*
 * Builds the error body of a service answer, either from a code and message or from a throwable.
 * The throwable constructor unwraps one level when only the cause is an AbstractException and
 * takes the code and message from that exception. It attaches the stack trace unless a registered
 * IResponseStrategy says no, and then logs the throwable. The three-argument constructor runs that
 * same path first and then overwrites the code and message, so the trace and the logging still
 * come from the throwable.
 */
package com.dornemex.abi.response;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StackTraceUtil;

/**
 * Error answer of a service: the error code and message of the exception, and its stack trace
 * unless a registered IResponseStrategy hides it.
 */
public class ResponseErrorWrap extends AbstractResponseWrap {

    private static final long serialVersionUID = 1L;

    /** Code of an error that carries none of its own. */
    public static final int UNKNOWN_ERROR_CODE = 9999999;

    private int errorCode;
    private String errorMessage;
    private String errorStackMessage;

    /**
     * An error answer of the code and message, with no exception behind it.
     */
    public ResponseErrorWrap(int errorCode, String errorMessage) {
        // This path attaches no stack trace and writes no log, so errorStackMessage stays null.
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * An error answer with the given code and message in place of the exception's own.
     */
    public ResponseErrorWrap(int errorCode, String errorMessage, Throwable ex) {
        // this(ex) sets the code and message from the throwable; the next two lines then replace
        // them with the given values.
        this(ex);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ResponseErrorWrap(Throwable ex) {
        Throwable error = ex;
        // ex must not be null, because ex.getCause() is called on it. Only one level is checked.
        // For example, a RuntimeException whose cause is an AbstractException with code 42 yields
        // code 42 and the cause's message, while a cause wrapped twice yields UNKNOWN_ERROR_CODE.
        if (!(error instanceof AbstractException) && ex.getCause() instanceof AbstractException) {
            error = ex.getCause();
        }
        this.errorCode = error instanceof AbstractException
                ? ((AbstractException) error).getErrorCode() : UNKNOWN_ERROR_CODE;
        // This can be null when the chosen throwable has no message.
        this.errorMessage = error.getMessage();
        IResponseStrategy responseStrategy = CustomStrategyRegistrar.getStrategy(IResponseStrategy.class);
        if (responseStrategy == null || responseStrategy.isShowStackTrace()) {
            // The trace is taken from the unwrapped error, not from the outer throwable.
            this.errorStackMessage = StackTraceUtil.getStackTrace(error);
        }
        // Logs the outer ex, so the log keeps the full cause chain even when the answer shows only
        // the cause.
        LogUtil.error(ex.getMessage(), ex);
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

    public String getErrorStackMessage() {
        return errorStackMessage;
    }

    public void setErrorStackMessage(String errorStackMessage) {
        this.errorStackMessage = errorStackMessage;
    }
}
