/*
 * Wraps a failure to read data with the fixed message "Read data error" and code 302201.
 */
package com.dornemex.abi.core.exception;

public class DataParseException extends AnalysisException {
    private static final long serialVersionUID = 4252354494713223938L;

    public DataParseException(Throwable cause) {
        super("Read data error", cause, ErrorCode.DATA_PARSE);
    }
}
