/*
 * Parses field formulas through a pooled singleton whose function provider is filled by the
 * engine's FunctionRegister and falls back to the common functions. The caller's confirmer decides
 * which references and variables pass, and parse errors surface as ParserException.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.func.FunctionRegister;

public class MetaFieldFormulaParser extends AbstractFormulaParserPool {

	private static final MetaFieldFormulaParser instance = new MetaFieldFormulaParser();
	private static final SharedFunctionProvider functionProvider = new SharedFunctionProvider();
	
	static {
		FunctionRegister.regist(functionProvider);
	}
	
	/**
	 * 解析新的公式，假如报错，则抛出异常
	 */
	public static IExpr parse(String formula, IContextRelativedExprConfirmer refConfirmer) throws ParserException {
		return instance.parseImpl(functionProvider, formula, refConfirmer);
	}
	
	private MetaFieldFormulaParser() {
	}
}
