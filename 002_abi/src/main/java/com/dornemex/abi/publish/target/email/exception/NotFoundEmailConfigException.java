/*
 * Email exception raised with only the not-found-email-config code and no message or cause.
 */
package com.dornemex.abi.publish.target.email.exception;

import com.dornemex.abi.push.email.exception.EmailException;

public class NotFoundEmailConfigException extends EmailException {
    private static final long serialVersionUID = -177956912545913964L;

    public NotFoundEmailConfigException() {
        super(ErrorCode.NOT_FOUND_EMAILCONFIG);
    }
}
