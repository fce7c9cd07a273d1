/*
 * Base for function nodes that double as prototypes: createInstance clones a registered instance,
 * attaches the arguments and runs the check a subclass overrides. The checks compare each
 * argument's static return type with lists of allowed type codes and report count or type errors
 * at recorded positions. Static helpers evaluate an argument and convert its value through
 * ValueUtil.
 */
package com.dornemex.abi.common.grammar.expr;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.visitor.AbstractExprVisitor;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * 函数表达式。登记在FunctionProvider中的实例是原型，解析时由 {@link #createInstance(IExpr[])} 复制出带参数的实例。
 */
public abstract class AbstractFunctionExpr extends AbstractOpExpr {

	private final String _name;

	protected AbstractFunctionExpr(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/**
	 * 函数的参数，即子表达式。
	 */
	public IExpr[] getParams() {
		return getSubExprs();
	}

	/**
	 * 以本函数为原型，创建带给定参数的新实例，并检查参数。
	 */
	public AbstractFunctionExpr createInstance(IExpr[] params) throws ParserException {
		return createInstance(params, -1);
	}

	/**
	 * 同 {@link #createInstance(IExpr[])}，并记下函数在公式中的位置（参数检查出错时报告此位置）。
	 */
	public AbstractFunctionExpr createInstance(IExpr[] params, int charIndexAtFormula) throws ParserException {
		AbstractFunctionExpr instance;
		try {
			// Object.clone copies shallowly, so any field a subclass adds is shared with the
			// prototype unless that subclass overrides clone.
			instance = (AbstractFunctionExpr) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		// A null array becomes zero arguments, so the check always gets an array.
		IExpr[] subExprs = params == null ? new IExpr[0] : params;
		// The position is set before the check so that a count error can report it.
		instance.setCharIndexAtFormula(charIndexAtFormula);
		instance.setSubExprs(subExprs);
		instance.checkSubExprsDataType(subExprs);
		return instance;
	}

	/**
	 * 检查参数个数与类型，默认不作检查。
	 */
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
	}

	/**
	 * 参数须与给出的某一种参数类型列表个数相同且类型兼容。
	 */
	protected void checkSubExprsCommonImpl(IExpr[] subExprs, int[]... paramTypesOptions) throws ParserException {
		// Options are tried in order, and the first whose length and types fit wins. With a single
		// option, a type mismatch names the offending argument; with several, once all fail, the
		// first argument is blamed, or the function when it has none. Example: options {3} and
		// {3,2}, with two arguments where the second is of type 1. Only the second option fits by
		// length, the second argument mismatches, and the error points at the first argument.
		boolean countMatched = false;
		for (int[] types : paramTypesOptions) {
			if (types.length != subExprs.length) {
				continue;
			}
			countMatched = true;
			IExpr unmatched = findUnmatched(subExprs, types);
			if (unmatched == null) {
				return;
			}
			if (paramTypesOptions.length == 1) {
				throw exUnmatchedDataType(unmatched);
			}
		}
		if (!countMatched) {
			throw exUnmatchedParamCount(this);
		}
		throw exUnmatchedDataType(subExprs.length > 0 ? subExprs[0] : this);
	}

	/**
	 * 与 {@link #checkSubExprsCommonImpl(IExpr[], int[][])} 相同，但参数类型必须一致（未知类型除外）。
	 */
	protected void checkSubExprsStrictlyMatch(IExpr[] subExprs, int[][] paramTypesOptions) throws ParserException {
		boolean countMatched = false;
		for (int[] types : paramTypesOptions) {
			if (types.length != subExprs.length) {
				continue;
			}
			countMatched = true;
			IExpr unmatched = null;
			for (int i = 0; i < types.length && unmatched == null; i++) {
				int actual = subExprs[i].getReturnDataType();
				// Stricter than checkSubExprsCommonImpl: an argument of type 1 fits only a slot
				// requiring 1, so it fails a type-0 slot that the common check accepts.
				if (!isDataTypeCompatible(types[i], actual) || types[i] != 1 && actual == 1) {
					unmatched = subExprs[i];
				}
			}
			if (unmatched == null) {
				return;
			}
			if (paramTypesOptions.length == 1) {
				throw exUnmatchedDataType(unmatched);
			}
		}
		if (!countMatched) {
			throw exUnmatchedParamCount(this);
		}
		throw exUnmatchedDataType(subExprs.length > 0 ? subExprs[0] : this);
	}

	private static IExpr findUnmatched(IExpr[] subExprs, int[] types) {
		for (int i = 0; i < types.length; i++) {
			if (!isDataTypeCompatible(types[i], subExprs[i].getReturnDataType())) {
				return subExprs[i];
			}
		}
		return null;
	}

	/**
	 * 实际类型能否用在要求的类型上：要求未知(0)或字符串(1)时任意类型都可；实际类型未知时也可；
	 * 日期时间、日期、时间(3、4、5)互相兼容。
	 */
	protected static boolean isDataTypeCompatible(int required, int actual) {
		// Example: required 4 with actual 3 passes through the date range, while required 2 with
		// actual 6 fails.
		if (required == 0 || required == 1 || actual == 0 || required == actual) {
			return true;
		}
		return required >= 3 && required <= 5 && actual >= 3 && actual <= 5;
	}

	protected static ParserException exUnmatchedParamCount(AbstractFunctionExpr function) {
		// Reports the function's own position, -1 when createInstance got none.
		return new ParserException(ParserException.UNMATCHED_PARAM_COUNT, function.getCharIndexAtFormula());
	}

	protected static ParserException exUnmatchedDataType(IExpr expr) {
		// Reports the argument's start, pointing at the offending argument rather than the
		// function name.
		return new ParserException(ParserException.UNMATCHED_DATA_TYPE, expr.getCharIndexAtFormula());
	}

	protected static String getStringValue(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		return ValueUtil.toStr(expr.execute(ctx));
	}

	protected static BigDecimal getNullableNumber(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		return ValueUtil.toNumber(expr.execute(ctx), expr);
	}

	/**
	 * 取整数值，空值视为错误。
	 */
	protected static int getIntValue(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		BigDecimal value = getNullableNumber(expr, ctx);
		if (value == null) {
			throw new ExecuteException(ExecuteException.DATA_TYPE_ERROR, expr);
		}
		// intValue drops the fraction and keeps only the low 32 bits when the value is too large,
		// e.g. 2.9 gives 2.
		return value.intValue();
	}

	/**
	 * 取布尔值，空值视为false。
	 */
	protected static boolean getBooleanValue(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		Boolean value = ValueUtil.toBoolean(expr.execute(ctx));
		// Use getNullableBoolean where null must stay distinct from false.
		return value != null && value;
	}

	protected static Boolean getNullableBoolean(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		return ValueUtil.toBoolean(expr.execute(ctx));
	}

	/**
	 * 取日期值（新的Calendar实例），空值返回null。
	 */
	protected static Calendar getNullableCalendar(IExpr expr, IExecuteContext ctx) throws ExecuteException {
		return ValueUtil.toCalendar(expr.execute(ctx), expr);
	}

	protected static String toStringValue(Object value) {
		return ValueUtil.toStr(value);
	}

	protected static BigDecimal toNumberValue(Object value, IExpr expr) throws ExecuteException {
		return ValueUtil.toNumber(value, expr);
	}

	protected static Calendar toCalendarValue(Object value, IExpr expr) throws ExecuteException {
		return ValueUtil.toCalendar(value, expr);
	}

	protected static Integer compareValues(Object left, Object right) {
		return ValueUtil.compare(left, right);
	}

	@Override
	public String encode() {
		// Writes the name as stored, not lower-cased, with arguments joined by ", ", e.g. "SUM(a,
		// b + 1)".
		StringBuilder buf = new StringBuilder(_name).append('(');
		IExpr[] params = getParams();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(params[i].encode());
		}
		return buf.append(')').toString();
	}

	@Override
	public <R, C> R accept(AbstractExprVisitor<R, C> visitor, C context) throws ExecuteException {
		return visitor.visit(this, context);
	}
}
