/*
 * Exception for formula failures in brief output; the constructor is private, so callers go
 * through the two static factories, which pair the caller's message with code 503210 for parsing
 * or 503211 for execution.
 */
package com.dornemex.abi.core.exception;

public class BriefOutputException extends AnalysisException {
    private BriefOutputException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static BriefOutputException createFormulaParserException(
            String message) {
        return new BriefOutputException(message,
                ErrorCode.BRIEFOUTPUT_FORMULA_PARSER);
    }

    public static BriefOutputException createFormulaExecuteException(
            String message) {
        return new BriefOutputException(message,
                ErrorCode.BRIEFOUTPUT_FORMULA_EXECUTE);
    }
}
