/*
 * Inner join by nested loop: each left row is compared with every right row in turn, and only
 * pairs whose join fields compare equal are emitted. A left row with no match produces nothing.
 * When the right scan runs out, the left cursor advances and the right one rewinds, and the loop
 * stops once leftCompareRowValue is null.
 */
package com.dornemex.abi.datasource.join.snl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.JoinDataSetModel;

import java.util.HashMap;
import java.util.Map;

public class SimpleNestedLoopInnerJoinDataSet extends AbstractSimpleNestedLoopJoinDataSet {

	public SimpleNestedLoopInnerJoinDataSet(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
			JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
		super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
	}
	@Override
	protected boolean hasNextCompare() {
		return (leftCompareRowValue != null);// 左侧为空结束循环
	}
	@Override
	protected boolean matchJoinCondition() throws AbstractDataSourceException, InterruptedException {
		if (rightCompareRowValue == null) {// right is null
			this.getLeftDataSet().nextRow();
			this.getRightDataSet().firstRow();
			initTwoSizeCompareValue();
			return false;
		}
		// The cursor moves ahead before the compare, but the captured rightCompareRowValue is
		// still the row under test.
		this.getRightDataSet().nextRow();
// 获得 两边数据做比较
		Comparable leftCompareValue = (Comparable) leftCompareRowValue.get(this.getLeftField().toFullName());
		Comparable rightCompareValue = (Comparable) rightCompareRowValue.get(this.getRightField().toFullName());
		int compareResult = JoinUtil.compareTwoFieldValue(leftCompareValue, rightCompareValue,
				isChangeLeftToString(), isChangeRightToString());
		if (compareResult == 0) {
			// Right-side values overwrite left ones on a shared key.
			Map<String, Object> joinResult = new HashMap<String, Object>(leftCompareRowValue);
			joinResult.putAll(rightCompareRowValue);
			setCurrentRow(joinResult);
			return true;
		}
		initTwoSizeCompareValue();
		return false;
	}

}
