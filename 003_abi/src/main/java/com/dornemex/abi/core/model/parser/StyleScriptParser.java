/*
 * Parses style scripts for four chart types, choosing by type one of four function providers and a
 * confirmer that fixes which variables a script may use. References are always rejected. Each type
 * accepts its own variable names, matched ignoring case, and assigns each a return type. Table
 * uses the same variable rules as Grid but its own function set.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.flattening.common.func.FunctionRegister;

public class StyleScriptParser extends AbstractFormulaParserPool {

	public enum Type {
		Normal, 
		Grid,
		Kpi,
		Table
	}
	
	private static StyleScriptParser instance = new StyleScriptParser();
	/**
	 * One provider per type, each filled by its own register call at class load and falling back
	 * to the common functions.
	 */
	private static SharedFunctionProvider functionProviderForNormal = new SharedFunctionProvider();
	private static SharedFunctionProvider functionProviderForGrid = new SharedFunctionProvider();
	private static SharedFunctionProvider functionProviderForKpi = new SharedFunctionProvider();
	private static SharedFunctionProvider functionProviderForTable = new SharedFunctionProvider();
	static {
		FunctionRegister.registAboutNormalChart(functionProviderForNormal);
		FunctionRegister.registAboutGridChart(functionProviderForGrid);
		FunctionRegister.registAboutKpiChart(functionProviderForKpi);
		FunctionRegister.registAboutTableChart(functionProviderForTable);
	}
	
	/**
	 * 解析公式，假如报错，则抛出异常
	 */
	public static IExpr parse(Type type, String formula) throws ParserException {
		// The confirmer carries the type so that its variable check matches the chosen provider; a
		// null type throws NullPointerException at the switch below.
		IContextRelativedExprConfirmer refConfirmer = new ContextRelativedExprConfirmer(type);
		switch (type) {
			case Normal: 
				return instance.parseImpl(functionProviderForNormal, formula, refConfirmer);
			case Grid: 
				return instance.parseImpl(functionProviderForGrid, formula, refConfirmer);
			case Kpi: 
				return instance.parseImpl(functionProviderForKpi, formula, refConfirmer);
			case Table: 
				return instance.parseImpl(functionProviderForTable, formula, refConfirmer);
			// Reached only if a Type constant is added without a case here; checkVariantExpr then
			// needs the same addition.
			default: throw new RuntimeException("Impossible"); 
		}
	}
	
	private StyleScriptParser() {
	}
	
	private static class ContextRelativedExprConfirmer implements IContextRelativedExprConfirmer {

		private Type _type;
		public ContextRelativedExprConfirmer(Type type) {
			_type = type;
		}
		
		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			switch (_type) {
				case Normal: checkForNormal(expr); break;
				case Grid: checkForGrid(expr); break;
				case Kpi: checkForKpi(expr); break;
				case Table: checkForTable(expr); break;
				default: throw new RuntimeException("Impossible"); 
			}
		}
		
		private void checkForNormal(VariantExpr expr) throws ParserException {
			// Normal accepts CATEGORY as return type 0, and MEASURE and SERIES_INDEX as type 2.
			if ("CATEGORY".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(0);
			}
			else if ("MEASURE".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(2);
			}
			else if ("SERIES_INDEX".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(2);
			}
			else {
				throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
			}
		}
		
		private void checkForGrid(VariantExpr expr) throws ParserException {
			// Grid accepts ROW_NUM and COLUMN_NUM as type 2, COLUMN_NAME as type 1 and VALUE as
			// type 0.
			if ("ROW_NUM".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(2);
			}
			else if ("COLUMN_NUM".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(2);
			}
			else if ("COLUMN_NAME".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(1);
			}
			else if ("VALUE".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(0);
			} 
			else {
				throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
			}
		}
		
		private void checkForKpi(VariantExpr expr) throws ParserException {
			// VALUE gets type 2 here but type 0 for Grid and Table, so the same expression is
			// typed differently depending on the chart type.
			if ("VALUE".equalsIgnoreCase(expr.getName())) {
				expr.setReturnDataType(2);
			}
			else {
				throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
			}
		}
		
		private void checkForTable(VariantExpr expr) throws ParserException {
			// Any change to checkForGrid also changes what Table scripts accept.
			checkForGrid(expr);
		}
	}
}
