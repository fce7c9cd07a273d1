/*
 * Wraps a grammar ExecuteException thrown while a formula runs, tagging it with code 501001.
 */
package com.dornemex.abi.core.exception;

import com.dornemex.abi.common.grammar.exception.ExecuteException;

public class FormulaExecutingException extends AnalysisException {
    private static final long serialVersionUID = -6790599640033987695L;

    public FormulaExecutingException(ExecuteException ex) {
        super(ex, ErrorCode.FORMULA_EXECUTE);
    }
}
