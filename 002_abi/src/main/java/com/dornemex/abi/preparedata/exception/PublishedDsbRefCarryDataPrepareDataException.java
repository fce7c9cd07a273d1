/*
 * A published-data failure whose code and message both come from the caller, with a separate
 * stack-message string returned by getErrorStackMessage.
 */
package com.dornemex.abi.preparedata.exception;

public class PublishedDsbRefCarryDataPrepareDataException extends PublishedPrepareDataException {

    private static final long serialVersionUID = -5363233890068068262L;

    /**
     * Held apart from the message, because the exception itself is built without a cause.
     */
    private String errorStackMessage;

    public PublishedDsbRefCarryDataPrepareDataException(int errorCode, String message, String errorStackMessage) {
        super(message, errorCode);
        this.errorStackMessage = errorStackMessage;
    }

    public String getErrorStackMessage() {
        return errorStackMessage;
    }
}
