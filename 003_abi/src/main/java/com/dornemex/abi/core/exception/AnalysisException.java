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
}
