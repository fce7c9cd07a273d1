/*
 * Signals that the data a linkage targets does not exist, with code 402230, and reports itself as
 * an expected status.
 */
package com.dornemex.abi.core.exception;

public class AssociatedDataEmptyException extends AnalysisException {
    public AssociatedDataEmptyException() {
        super("Linkage target data dose not exist.", ErrorCode.DATA_EMPTY_OF_LINKAGE);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
