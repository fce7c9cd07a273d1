/*
 * Defines the Total formula function, which returns an aggregation rolled up a given number of
 * header levels in each direction. Execution only delegates to the context. The context reads the
 * aggregation expression and the two levels through the getters here; levelOf evaluates each level
 * as a constant.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.math.BigDecimal;

/**
 * Total(聚合, 行方向层数, 列方向层数)：取当前单元格向上汇总若干层后的合计值。
 * 层数0表示该方向不汇总，99（大于维度个数）表示该方向的总计。如占比 #Agg / Total(#Agg, 1, 0)。
 * 取值由执行上下文在小计计算之后完成。
 */
public class Total extends AbstractWithTotalFunction {

	/**
	 * 汇总到总计的层数
	 */
	public static final int GRAND_TOTAL_LEVEL = 99;

	public Total() {
		super("Total");
	}

	@Override
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
		checkSubExprsCommonImpl(subExprs, new int[] { 2, 2, 2 });
	}

	@Override
	public int getReturnDataType() {
		return 2;
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	/**
	 * 被汇总的聚合表达式
	 */
	public IExpr getAggregationExpr() {
		return getParams()[0];
	}

	/**
	 * 行方向（纵向）向上汇总的层数
	 */
	public int getVerticalLevel() throws ExecuteException {
		return levelOf(getParams()[1]);
	}

	/**
	 * 列方向（横向）向上汇总的层数
	 */
	public int getHorizontalLevel() throws ExecuteException {
		return levelOf(getParams()[2]);
	}

	private static int levelOf(IExpr expr) throws ExecuteException {
		// 层数须为常数，不依赖行上下文
		BigDecimal value = toNumberValue(expr.execute(null), expr);
		if (value == null || value.signum() < 0) {
			throw new ExecuteException(ExecuteException.ILLEGAL_ARGUMENT, expr);
		}
		// Fractions are truncated, so 1.7 becomes level 1.
		return value.intValue();
	}
}
