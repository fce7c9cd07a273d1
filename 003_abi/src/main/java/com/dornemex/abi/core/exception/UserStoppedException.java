/*
 * Signals that a user stopped the run, with code 205000, and reports itself as an expected status.
 */
package com.dornemex.abi.core.exception;

public class UserStoppedException extends AnalysisException {
    private static final long serialVersionUID = -3806955969576712548L;

    public UserStoppedException() {
        super("It's stopped by user.", ErrorCode.USER_STOP);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
