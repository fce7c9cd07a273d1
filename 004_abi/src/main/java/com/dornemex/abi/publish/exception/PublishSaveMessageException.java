/*
 * Wraps a caller message with code SAVE_MESSAGE_ERROR (2301015); it takes no cause, so any
 * underlying failure must be described in the text.
 */
package com.dornemex.abi.publish.exception;

public class PublishSaveMessageException extends PublishException {

    private static final long serialVersionUID = -6816787771463025225L;

    public PublishSaveMessageException(String msg) {
        super(msg, ErrorCode.SAVE_MESSAGE_ERROR);
    }

}
