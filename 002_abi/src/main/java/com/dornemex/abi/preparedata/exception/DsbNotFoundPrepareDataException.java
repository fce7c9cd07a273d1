/*
 * Signals a missing data set with code 2106001 and no cause or message, and reports
 * isExpectedStatus as true.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * 数据集不存在
 */
public class DsbNotFoundPrepareDataException extends SubjectPrepareDataException {

    private static final long serialVersionUID = 2134625908276503762L;

    public DsbNotFoundPrepareDataException() {
        super(ErrorCode.DSB_NOT_FOUND);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }

    
    
}
