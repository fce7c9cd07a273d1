/*
 * Marks data sets that cannot be split further, and adds an advised row count that serves only as
 * an optimisation hint, where -1 means unknown.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.model.AbstractDataSetModel;

/**
 * 不可再被拆分的数据集合的抽象类
 * 
 */
public abstract class AbstractAtomicDataSet extends AbstractDataSet {
		
	/**
	 * 构造函数
	 * 
	 * @param dataSetModel 数据集合的描述
	 */
	protected AbstractAtomicDataSet(AbstractDataSetModel dataSetModel) {
		super(dataSetModel);		
	}
	
	/**
	 * 获取数据集合总行数的估计值，该值只作为运行优化考虑使用，返回-1代表未知。
	 * 
	 * @return 数据集合总行数的估计值
	 */
	public abstract long getAdvisesRowCount();
}
