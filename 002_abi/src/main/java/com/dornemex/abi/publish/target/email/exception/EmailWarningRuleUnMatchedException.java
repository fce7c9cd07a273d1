/*
 * Email exception with no message or cause, raised with only the warning-rule-unmatched error
 * code.
 */
package com.dornemex.abi.publish.target.email.exception;

import com.dornemex.abi.push.email.exception.EmailException;

public class EmailWarningRuleUnMatchedException extends EmailException {
    private static final long serialVersionUID = -122701990444737120L;

    public EmailWarningRuleUnMatchedException() {
        super(ErrorCode.WARNINGRULE_UNMATCHED);
    }
}
