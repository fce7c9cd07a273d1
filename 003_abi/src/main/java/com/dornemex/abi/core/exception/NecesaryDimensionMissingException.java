/*
 * Signals that a needed dimension is missing, using the caller's message and code 403001, and
 * reports itself as an expected status.
 */
package com.dornemex.abi.core.exception;

public class NecesaryDimensionMissingException extends AnalysisException {
    private static final long serialVersionUID = -3412387383924339052L;

    public NecesaryDimensionMissingException(String message) {
        super(message, ErrorCode.NESSARY_DIMENSION_MISSING);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
