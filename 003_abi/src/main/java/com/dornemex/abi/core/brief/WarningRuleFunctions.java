/*
 * Supplies RowsCount() for warning-rule scripts; it reads the hit count from an execute context
 * that implements IHitRowsContext and returns it as a BigDecimal.
 */
package com.dornemex.abi.core.brief;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;

/**
 * 预警规则脚本的函数：RowsCount() 为命中预警条件的行数。
 */
public class WarningRuleFunctions {

	/**
	 * 执行上下文提供命中的行数
	 */
	interface IHitRowsContext {
		int getHitRowsCount();
	}

	public static class RowsCount extends AbstractFunctionExpr {
		public RowsCount() {
			super("RowsCount");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			checkSubExprsCommonImpl(subExprs, new int[0]);
		}

		@Override
		public int getReturnDataType() {
			return 2;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// Outside a hit-rows context the call fails with ILLEGAL_ARGUMENT rather than
			// returning zero.
			if (!(ctx instanceof IHitRowsContext)) {
				throw new ExecuteException(ExecuteException.ILLEGAL_ARGUMENT, this);
			}
			return BigDecimal.valueOf(((IHitRowsContext) ctx).getHitRowsCount());
		}
	}
}
