/*
 * Registers the aggregate functions with a FunctionProvider and supplies their single-row
 * behaviour: each execute evaluates the one argument and returns the aggregate of that row alone.
 * SUM, AVG and MEDIAN take the numeric check from the base class, COUNT and COUNTD accept any
 * type, and MAX and MIN pass the value and its type through unchanged.
 */
package com.dornemex.abi.common.grammar.func;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;

/**
 * 注册聚合函数 SUM、AVG、COUNT、COUNTD、MAX、MIN、MEDIAN。
 * 在单行上执行时，聚合的是这一行的值：COUNT/COUNTD为0或1，其他为该值本身。
 */
public class AggFunctionRegister {

	private AggFunctionRegister() {
	}

	public static void regist(FunctionProvider fp) {
		fp.regist(new Aggregation("SUM", false));
		fp.regist(new Aggregation("AVG", false));
		fp.regist(new Aggregation("MEDIAN", false));
		fp.regist(new AnyTypeAggregation("MAX"));
		fp.regist(new AnyTypeAggregation("MIN"));
		fp.regist(new Aggregation("COUNT", true));
		fp.regist(new Aggregation("COUNTD", true));
	}

	private static class Aggregation extends AbstractAggregationFunctionExpr {
		/**
		 * True for COUNT and COUNTD, which require one argument of any type and use its value only
		 * to test for null.
		 */
		private final boolean _counting;

		Aggregation(String name, boolean counting) {
			super(name);
			_counting = counting;
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			if (_counting) {
				if (subExprs.length != 1) {
					throw exUnmatchedParamCount(this);
				}
			} else {
				super.checkSubExprsDataType(subExprs);
			}
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Object value = getParams()[0].execute(ctx);
			if (_counting) {
				// A single row counts as 1 when its value is present and 0 when it is null, so
				// COUNT over a null field gives 0.
				return value == null ? BigDecimal.ZERO : BigDecimal.ONE;
			}
			return toNumberValue(value, getParams()[0]);
		}
	}

	/**
	 * MAX、MIN：任意类型，结果与参数同类型。
	 */
	private static class AnyTypeAggregation extends AbstractAggregationFunctionExpr {
		AnyTypeAggregation(String name) {
			super(name);
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			if (subExprs.length != 1) {
				throw exUnmatchedParamCount(this);
			}
		}

		@Override
		public int getReturnDataType() {
			return getParams()[0].getReturnDataType();
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			return getParams()[0].execute(ctx);
		}
	}
}
