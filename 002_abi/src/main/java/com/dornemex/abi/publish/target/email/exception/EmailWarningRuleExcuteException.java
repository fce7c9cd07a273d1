/*
 * Email exception for a failed warning-rule run; the caller supplies both the message and the
 * numeric error code, which pass straight to the parent.
 */
package com.dornemex.abi.publish.target.email.exception;

import com.dornemex.abi.push.email.exception.EmailException;

public class EmailWarningRuleExcuteException extends EmailException {
    private static final long serialVersionUID = -122701990444737133L;

    public EmailWarningRuleExcuteException(String message, int errorCode) {
        super(message, errorCode);

    }
}
