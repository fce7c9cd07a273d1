/*
 * Signals a failure to parse a persistent model under code 603201; the no-argument constructor
 * delegates with a default message, and the cause form hands the throwable to the base class.
 */
package com.dornemex.abi.core.exception;

public class PersistentModelParseException extends AnalysisException {
    private static final long serialVersionUID = -1318495579890424080L;

    public PersistentModelParseException() {
        this("Parse persistent model error");
    }

    public PersistentModelParseException(String message) {
        super(message, ErrorCode.MODEL_PARSE);
    }

    public PersistentModelParseException(Throwable cause) {
        super(cause, ErrorCode.MODEL_PARSE);
    }
}
