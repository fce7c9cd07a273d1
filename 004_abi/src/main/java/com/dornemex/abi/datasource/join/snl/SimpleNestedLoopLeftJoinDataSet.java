/*
 * Left outer join by nested loop: each left row is compared with every right row, and matched
 * pairs are merged and emitted. When the right scan ends, the left cursor advances and the right
 * one rewinds. A left row that matched nothing is then emitted alone, with only its own columns.
 */
package com.dornemex.abi.datasource.join.snl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.JoinDataSetModel;

import java.util.HashMap;
import java.util.Map;

/**
 * SimpleNestedLoopLeftJoinDataSet
 * 简单嵌套循环算法的左关联实现类
 *
 */
public class SimpleNestedLoopLeftJoinDataSet extends AbstractSimpleNestedLoopJoinDataSet {

	public SimpleNestedLoopLeftJoinDataSet(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
			JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
		super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
	}
	@Override
	protected boolean hasNextCompare() {
		return (leftCompareRowValue != null);
	}
	@Override
	protected boolean matchJoinCondition() throws AbstractDataSourceException, InterruptedException {
		if (rightCompareRowValue == null) {// right is null
			this.getLeftDataSet().nextRow();
			this.getRightDataSet().firstRow();
			// Reading the flag after the cursors move is fine, because it belongs to the row in
			// leftCompareRowValue, which is still the row just finished.
			boolean leftMatched = hasBeenRetruenLeft;
			hasBeenRetruenLeft = false;
			if (leftMatched) {
				initTwoSizeCompareValue();
				return false;
			} else {
				// Example: a left row with key 1 against right rows 2 and 3 finds no match, so the
				// result holds only the left row's map, with no right-side keys.
				Map<String, Object> joinResult = new HashMap<String, Object>();
				joinResult.putAll(leftCompareRowValue);
				setCurrentRow(joinResult);
				return true;
			}
		}
		this.getRightDataSet().nextRow();
		Comparable leftCompareValue = (Comparable) leftCompareRowValue.get(this.getLeftField().toFullName());
		Comparable rightCompareValue = (Comparable) rightCompareRowValue.get(this.getRightField().toFullName());
		int compareResult = JoinUtil.compareTwoFieldValue(leftCompareValue, rightCompareValue,
				isChangeLeftToString(), isChangeRightToString());
		if (compareResult == 0) {
			Map<String, Object> joinResult = new HashMap<String, Object>(leftCompareRowValue);
			joinResult.putAll(rightCompareRowValue);
			hasBeenRetruenLeft = true;
			setCurrentRow(joinResult);
			return true;
		} else {
			initTwoSizeCompareValue();
			return false;
		}
	}
}
