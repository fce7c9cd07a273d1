package com.dornemex.abi.core.model.analysis.common;

/**
 * 向 {@link ExecutionMeasureContext} 追加度量相关内容的回调。
 */
@Deprecated
@FunctionalInterface
public interface BeyondMarksMeasureContributor {

	/**
	 * @param ctx 度量执行上下文
	 */
	void append(ExecutionMeasureContext ctx);
}
