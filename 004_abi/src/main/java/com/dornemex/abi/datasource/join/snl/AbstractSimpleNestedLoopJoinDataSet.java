/*
 * Shared state and rewind logic for the nested-loop joins, in which the right side is scanned from
 * its first row once for every left row. The two row fields hold the pair of rows under
 * comparison. Each subclass's matchJoinCondition reads them, moves the cursors and calls
 * initTwoSizeCompareValue to capture the next pair. beforeFirst rewinds both cursors and clears
 * all state.
 */
package com.dornemex.abi.datasource.join.snl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractJoinDataSet;
import com.dornemex.abi.datasource.model.JoinDataSetModel;

import java.util.Map;

/**
 * AbstractSimpleNestedLoopJoinDataSet
 * 简单嵌套循环算法抽象基类
 *
 */
public abstract class AbstractSimpleNestedLoopJoinDataSet extends AbstractJoinDataSet {

	public AbstractSimpleNestedLoopJoinDataSet(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
			JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
		super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
	}
	/**
	 * True once the current left row has matched any right row in the ongoing right scan; cleared
	 * whenever the left side advances, so it always belongs to the row in leftCompareRowValue.
	 */
	protected boolean hasBeenRetruenLeft = false;
	protected Map<String, Object> leftCompareRowValue;
	protected Map<String, Object> rightCompareRowValue;
	@Override
	protected void initTwoSizeCompareValue() {
		leftCompareRowValue = getLeftDataSet().getCurrentRow();
		rightCompareRowValue = getRightDataSet().getCurrentRow();
	}
	@Override
	protected void beforeFirst() throws InterruptedException, AbstractDataSourceException {
		hasBeenRetruenLeft = false;
		leftCompareRowValue = null;
		rightCompareRowValue = null;
		this.getLeftDataSet().firstRow();
		this.getRightDataSet().firstRow();
	}
	@Override
	public void close(){
		leftCompareRowValue = null;
		rightCompareRowValue = null;
		super.close();
	}
}
