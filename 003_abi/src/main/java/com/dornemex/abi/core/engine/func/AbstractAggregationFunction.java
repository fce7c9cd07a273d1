/*
 * Base for aggregation functions: execute never computes anything itself but returns the value the
 * execute context holds for this expression, and subclasses only name their Aggregation. Two
 * runtime indexes are kept for the caller to set and read back during evaluation.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.func.AbstractAggregationFunctionExpr;
import com.dornemex.abi.core.model.analysis.common.Aggregation;

/**
 * 聚合计算函数抽象依赖类。
 */
public abstract class AbstractAggregationFunction extends AbstractAggregationFunctionExpr
	implements IInfluenceForTotal {
	
	/**
	 * Holds whatever index the caller last set; stays 0 until setRuntimeReplacedMeasureIndex is
	 * called.
	 */
	private int _runtimeReplacedMeasureIndex;
	private int _runtimeTotalInfluencedReplacedMeasureIndex;

	public AbstractAggregationFunction(String name) {
		super(name);
	}

	@Override
	public Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}

	/**
	 * Assumes at least one sub-expression; an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public IExpr getSubExpr() {
		return getSubExprs()[0];
	}
	
	public abstract Aggregation getAggregation();
	
	public void setRuntimeReplacedMeasureIndex(int idx) {
		_runtimeReplacedMeasureIndex = idx;
	}
	
	public int getRuntimeReplacedMeasureIndex() {
		return _runtimeReplacedMeasureIndex;
	}

	public void setRuntimeTotalInfluencedReplacedMeasureIndex(int idx) {
		_runtimeTotalInfluencedReplacedMeasureIndex = idx;
	}
	
	public int getRuntimeTotalInfluencedReplacedMeasureIndex() {
		return _runtimeTotalInfluencedReplacedMeasureIndex;
	}
}
