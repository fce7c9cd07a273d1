/*
 * Parses two kinds of formulas, condition filters and post scripts, through one pooled singleton.
 * Both kinds share a provider holding five BriefOutputFunctions entries on top of the common
 * functions. They differ only in the confirmer that decides which references and variables are
 * allowed.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.brief.BriefOutputFunctions;

public class BriefOutputScriptParser extends AbstractFormulaParserPool {

	/**
	 * Each instance owns its own parser pool, so this singleton's pool is separate from the pools
	 * of the other parser classes.
	 */
	private static final BriefOutputScriptParser INST = new BriefOutputScriptParser();
	private static final SharedFunctionProvider FP = new SharedFunctionProvider();	
	
	static {
		// Registration runs once at class load, before any parse can run through the public
		// methods.
		FP.regist(new BriefOutputFunctions.EachRow());
		FP.regist(new BriefOutputFunctions.TopRows());
		FP.regist(new BriefOutputFunctions.Rank());	
		FP.regist(new BriefOutputFunctions.RankTop());
		FP.regist(new BriefOutputFunctions.RowsCount());
	}
	
	public static IExpr parseConditionFilter(String formula) throws ParserException {
		IContextRelativedExprConfirmer refConfirmer = new ConditionFilterRelativedExprConfirmer();
		return INST.parseImpl(FP, formula, refConfirmer);
	}
	
	public static IExpr parsePostScript(String formula) throws ParserException {
		IContextRelativedExprConfirmer refConfirmer = new PostScriptRelativedExprConfirmer();
		return INST.parseImpl(FP, formula, refConfirmer);
	}
	
	private BriefOutputScriptParser() {
	}
	
	private static class ConditionFilterRelativedExprConfirmer implements IContextRelativedExprConfirmer {

		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			// Any reference is rejected, reporting its character position in the formula.
			throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			// Only the variable VALUE, matched ignoring case, is accepted and given return type 0;
			// any other name fails with VARIANT_UNSUPPORTED.
			if ("VALUE".equalsIgnoreCase(expr.getName())) {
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
			// Post scripts accept no variables and no references.
			throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
		}
	}
}
