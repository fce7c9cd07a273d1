/*
 * Wraps a failure to parse meta data with the fixed message "Parse meta error" and code 301201.
 */
package com.dornemex.abi.core.exception;

public class MetaParseException extends AnalysisException {
    private static final long serialVersionUID = 4443681295507126235L;

    public MetaParseException(Throwable cause) {
        super("Parse meta error", cause, ErrorCode.META_PARSE);
    }
}
