/*
 * The parser calls checkRefExpr right after building a bracket or @{} reference, and
 * checkVariantExpr for a bare name; throwing rejects it.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;

/**
 * 解析时确认与上下文相关的表达式（字段引用、变量）是否合法，并确定其返回类型。
 */
public interface IContextRelativedExprConfirmer {

	void checkRefExpr(RefExpr expr) throws ParserException;

	void checkVariantExpr(VariantExpr expr) throws ParserException;
}
