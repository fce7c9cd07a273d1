/*
 * Get and set of one runtime index, implemented by aggregation and interline functions.
 */
package com.dornemex.abi.core.engine.func;

/**
 * 计算函数将影响到合计值的体现时的索引需求声明。
 */
public interface IInfluenceForTotal {
	
	void setRuntimeTotalInfluencedReplacedMeasureIndex(int idx);
	
	int getRuntimeTotalInfluencedReplacedMeasureIndex();

}
