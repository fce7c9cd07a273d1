package com.dornemex.abi.core.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * Base of the analysis errors in this package; every constructor takes an integer error code,
 * mostly drawn from ErrorCode.
 */
public class AnalysisException extends AbstractSystemException {
    private static final long serialVersionUID = 113665069140276245L;

    public AnalysisException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    public AnalysisException(String message, int errorCode) {
        super(message, errorCode);
    }

    public AnalysisException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    public AnalysisException(int errorCode) {
        super(errorCode);
    }

    /**
     * A sub error code is added to a module base, so it must be non-negative and have at most
     * maxDigits digits (for example 0..999 for 3).
     */
    protected final void checkSubErrorCode(int subErrorCode, int maxDigits) {
        if (subErrorCode < 0 || String.valueOf(subErrorCode).length() > maxDigits) {
            throw new IllegalArgumentException("Sub error code " + subErrorCode + " has more than " + maxDigits
                    + " digits or is negative.");
        }
    }
}
