/*
 * Raised when the sample statement covers less than the scheme defines. It uses sub-code 505,
 * giving 2020505, and answers true to isExpectedStatus.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Title: DBSPIParamMissException.java
 * </p>
 * <p>
 * Description: 样例语句少于方案
 * </p>
 */
public class DBSPIParamMissException extends AbstractDBSourceException {
    private static final long serialVersionUID = 3921040652689064038L;

    /**
     * @param message
     */
    public DBSPIParamMissException(String message) {
        super(message, ErrorCode.SP_MODEL_PARAM_MISS);
    }

    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
