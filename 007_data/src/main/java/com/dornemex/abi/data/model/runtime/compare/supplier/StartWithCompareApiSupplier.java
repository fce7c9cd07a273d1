/*
 * Supplies a starts-with comparison: the StartWithComparator in memory and the "like" operator for
 * the database.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

/**
 * 查询头部
 * 
 *
 */
public class StartWithCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

	@Override
	public IComparator getComparator() {
		return new IComparator.StartWithComparator();
	}

	@Override
	protected String getDbConditionString() {
		return "like";
	}
}
