/*
 * Signals that the selected field cannot be analyzed, with code 402202; only the cause-taking
 * constructor supplies a fixed message.
 */
package com.dornemex.abi.core.exception;

public class DataUnanalysableException extends AnalysisException {
    private static final long serialVersionUID = 1267330551475562904L;

    public DataUnanalysableException(Throwable e) {
        super("The selected field is not to be analyzed. ", e,
                ErrorCode.DATA_UNANALYSABLE);
    }

    public DataUnanalysableException() {
        super(ErrorCode.DATA_UNANALYSABLE);
    }
}
