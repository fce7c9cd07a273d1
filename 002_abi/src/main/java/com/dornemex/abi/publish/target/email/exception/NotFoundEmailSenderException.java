/*
 * Email exception raised with only the not-found-email-sender code and no message or cause.
 */
package com.dornemex.abi.publish.target.email.exception;

import com.dornemex.abi.push.email.exception.EmailException;

public class NotFoundEmailSenderException extends EmailException {
    private static final long serialVersionUID = -122701990444737107L;

    public NotFoundEmailSenderException() {
        super(ErrorCode.NOT_FOUND_EMAILSENDER);
    }
}
