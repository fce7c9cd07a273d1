/*
 * Signals that the data is empty, with code 402200, and reports itself as an expected status.
 */
package com.dornemex.abi.core.exception;

public class DataEmptyException extends AnalysisException {
    public DataEmptyException() {
        super("Data is empty.", ErrorCode.DATA_EMPTY);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
