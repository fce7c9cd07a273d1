/*
 * Implements the logical functions of the formula language as expression nodes. Each node checks
 * its argument types at parse time in checkSubExprsDataType, reports a result type in
 * getReturnDataType and evaluates in execute. AND and OR share one type check and stop at the
 * first argument that decides the result. IF and CASE execute only the branch they choose, and
 * they derive their result type from their value arguments through commonType, so mixed value
 * types report 0.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

/**
 * 逻辑函数。
 */
class LogicFunctions {

	private LogicFunctions() {
	}

	/**
	 * 值表达式的共同类型：都相同则为该类型，否则为未知(0)；空常量不参与。
	 */
	private static int commonType(IExpr[] exprs) {
		// -1 means no typed value has been seen yet. For example, types {2, 0, 2} give 2, types
		// {2, 1} give 0, and all-0 or no values give 0.
		int type = -1;
		for (IExpr expr : exprs) {
			int t = expr.getReturnDataType();
			if (t == 0) {
				continue;
			}
			if (type == -1) {
				type = t;
			} else if (type != t) {
				return 0;
			}
		}
		return type == -1 ? 0 : type;
	}

	/**
	 * AND、OR的基类：至少一个布尔参数。
	 */
	private abstract static class AbstractCombination extends AbstractFunctionExpr {
		AbstractCombination(String name) {
			super(name);
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			// An empty argument list fails at parse time, so execute never runs an AND() or OR()
			// with nothing to combine.
			if (subExprs.length < 1) {
				throw exUnmatchedParamCount(this);
			}
			for (IExpr expr : subExprs) {
				if (!isDataTypeCompatible(6, expr.getReturnDataType())) {
					throw exUnmatchedDataType(expr);
				}
			}
		}

		@Override
		public int getReturnDataType() {
			return 6;
		}
	}

	/** AND(条件1, 条件2, ...)：全部为真才为真 */
	static class AND extends AbstractCombination {
		AND() {
			super("AND");
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// Short-circuits: once an argument is false, the later arguments are never executed.
			for (IExpr expr : getParams()) {
				if (!getBooleanValue(expr, ctx)) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
	}

	/** OR(条件1, 条件2, ...)：任一为真即为真 */
	static class OR extends AbstractCombination {
		OR() {
			super("OR");
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			for (IExpr expr : getParams()) {
				// Stops at the first true argument, so the rest are not executed.
				if (getBooleanValue(expr, ctx)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
	}

	static class NOT extends AbstractBuiltinFunction {
		NOT() {
			super("NOT", 6, new int[] { 6 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			return !getBooleanValue(getParams()[0], ctx);
		}
	}

	/** IF(条件, 为真时的值[, 为假时的值])：没有为假时的值则为空 */
	static class IF extends AbstractFunctionExpr {
		IF() {
			super("IF");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			// Accepts two shapes, a condition with one value or a condition with two values; the
			// first slot expects type code 6.
			checkSubExprsCommonImpl(subExprs, new int[] { 6, 0 }, new int[] { 6, 0, 0 });
		}

		@Override
		public int getReturnDataType() {
			IExpr[] params = getParams();
			// Drops the condition so that only the branch values decide the type; IF(c, 1, "a")
			// mixes two value types and reports 0.
			IExpr[] values = new IExpr[params.length - 1];
			System.arraycopy(params, 1, values, 0, values.length);
			return commonType(values);
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			IExpr[] params = getParams();
			if (getBooleanValue(params[0], ctx)) {
				return params[1].execute(ctx);
			}
			// Only the chosen branch is executed; a missing false value yields null.
			return params.length > 2 ? params[2].execute(ctx) : null;
		}
	}

	/** CASE(条件1, 值1, 条件2, 值2, ...[, 其他值])：取第一个为真的条件对应的值 */
	static class CASE extends AbstractFunctionExpr {
		CASE() {
			super("CASE");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			if (subExprs.length < 2) {
				throw exUnmatchedParamCount(this);
			}
			// An odd count means the last argument is the default value, so it is left out of the
			// condition checks. For example, both 5 and 4 arguments check indices 0 and 2.
			int conditionLength = subExprs.length % 2 == 1 ? subExprs.length - 1 : subExprs.length;
			for (int i = 0; i < conditionLength; i += 2) {
				if (!isDataTypeCompatible(6, subExprs[i].getReturnDataType())) {
					throw exUnmatchedDataType(subExprs[i]);
				}
			}
		}

		@Override
		public int getReturnDataType() {
			IExpr[] params = getParams();
			// The values are the odd indices plus a trailing default. For example, 5 parameters
			// give 2 + 1 = 3 slots (indices 1, 3, 4), and 4 parameters give 2 slots (indices 1,
			// 3).
			int count = params.length / 2 + params.length % 2;
			IExpr[] values = new IExpr[count];
			int n = 0;
			for (int i = 1; i < params.length; i += 2) {
				values[n++] = params[i];
			}
			if (params.length % 2 == 1) {
				values[n] = params[params.length - 1];
			}
			return commonType(values);
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			IExpr[] params = getParams();
			boolean hasDefault = params.length % 2 == 1;
			int conditionLength = hasDefault ? params.length - 1 : params.length;
			// Conditions are tried in order and the first true one wins; only its paired value is
			// executed.
			for (int i = 0; i < conditionLength; i += 2) {
				if (getBooleanValue(params[i], ctx)) {
					return params[i + 1].execute(ctx);
				}
			}
			return hasDefault ? params[params.length - 1].execute(ctx) : null;
		}
	}
}
