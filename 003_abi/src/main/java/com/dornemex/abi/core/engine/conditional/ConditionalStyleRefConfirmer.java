/*
 * Checks expressions in conditional-style formulas: each reference expression is accepted and
 * given return data type 0, while any variant expression is rejected with a ParserException that
 * carries its character position in the formula.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;

/**
 * 条件样式引用确认器
 */
public class ConditionalStyleRefConfirmer implements IContextRelativedExprConfirmer {

    public void checkRefExpr(RefExpr expr) throws ParserException {

        expr.setReturnDataType(0);
    }

    public void checkVariantExpr(VariantExpr expr) throws ParserException {

        throw new ParserException(ParserException.VARIANT_UNSUPPORTED,
                expr.getCharIndexAtFormula());
    }
}
