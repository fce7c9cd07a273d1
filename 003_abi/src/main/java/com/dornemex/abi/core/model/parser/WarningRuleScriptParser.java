/*
 * Parses two kinds of warning-rule formulas, custom conditions and post scripts, through one
 * pooled singleton whose provider adds WarningRuleFunctions.RowsCount to the common functions. The
 * two kinds differ only in their confirmers: conditions may use the variable VALUE, post scripts
 * may use no variables, and neither may use references.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.brief.WarningRuleFunctions;

/**
 * 预警规则中的自定义条件与自定义脚本
 * 
 */
public class WarningRuleScriptParser extends AbstractFormulaParserPool {

	/**
	 * INST is created before FP during static initialisation, which does no harm because the
	 * constructor does not touch FP.
	 */
	private static final WarningRuleScriptParser INST = new WarningRuleScriptParser();
	private static final SharedFunctionProvider FP = new SharedFunctionProvider();	
	
	static {
		// The provider is filled once at class load, before any parse can use it.
		FP.regist(new WarningRuleFunctions.RowsCount());
	}
	
	public static IExpr parseCustomCondition(String formula) throws ParserException {
		IContextRelativedExprConfirmer refConfirmer = new CustomConditionRelativedExprConfirmer();
		return INST.parseImpl(FP, formula, refConfirmer);
	}
	
	public static IExpr parsePostScript(String formula) throws ParserException {
		IContextRelativedExprConfirmer refConfirmer = new PostScriptRelativedExprConfirmer();
		return INST.parseImpl(FP, formula, refConfirmer);
	}
	
	private WarningRuleScriptParser() {
	}
	
	private static class CustomConditionRelativedExprConfirmer implements IContextRelativedExprConfirmer {

		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			// Every reference fails with REF_NOT_FOUND at its character position in the formula.
			throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			if ("VALUE".equalsIgnoreCase(expr.getName())) {
				// VALUE, matched ignoring case, gets return type 0; any other variable name is
				// rejected.
				expr.setReturnDataType(0);
			} 
			else {
				throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
			}
		}
	}
	
	private static class PostScriptRelativedExprConfirmer implements IContextRelativedExprConfirmer {

		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
		}
	}
}
