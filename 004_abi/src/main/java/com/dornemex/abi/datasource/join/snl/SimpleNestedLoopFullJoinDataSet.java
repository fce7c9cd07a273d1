/*
 * Full outer join done as two nested-loop passes. Pass one works like the left join: matched pairs
 * are merged and emitted, and a left row that matched nothing is emitted alone. When the left side
 * runs out, exchangeBothSide swaps the sides and both cursors rewind. Pass two emits nothing on a
 * match and emits only the rows of the new left side that matched nothing. isFirstLoop tells which
 * pass is running.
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
 * SimpleNestedLoopFullJoinDataSet
 * 简单嵌套循环算法的外关联实现类
 *
 */
public class SimpleNestedLoopFullJoinDataSet extends AbstractSimpleNestedLoopJoinDataSet {

	public SimpleNestedLoopFullJoinDataSet(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
			JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
		super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
	}

	private boolean isFirstLoop=true;
	@Override
	protected final void beforeFirst() throws InterruptedException, AbstractDataSourceException {
		// A rewind after the swap swaps the sides back, so the read starts again at pass one.
		if (!isFirstLoop) {
			isFirstLoop = true;
			exchangeBothSide();
		}
		super.beforeFirst();
	}
	@Override
	protected boolean hasNextCompare() throws AbstractDataSourceException, InterruptedException {
		if (isFirstLoop&&leftCompareRowValue == null) {//第一轮遍历结束后交换两侧，再遍历一轮以补出另一侧未匹配的行
			isFirstLoop=false;
			exchangeBothSide();
			// The reset is written out rather than calling beforeFirst, which, with isFirstLoop
			// already false, would swap the sides straight back.
			hasBeenRetruenLeft = false;
			leftCompareRowValue = null;
			rightCompareRowValue = null;
			this.getLeftDataSet().firstRow();
			this.getRightDataSet().firstRow();
			initTwoSizeCompareValue();
			// Returns false when the new left side is empty, so no compare step runs.
			return (leftCompareRowValue != null);
		}
		return (leftCompareRowValue != null);
	}

	@Override
	protected boolean matchJoinCondition() throws AbstractDataSourceException, InterruptedException {
		// Example with join values left {1,2} and right {2,3}: pass one emits 1 alone and the
		// merged 2 row; pass two scans {2,3} against {1,2}, where 2 only sets the flag and 3 is
		// emitted alone.
		if (rightCompareRowValue == null) {// right is null
			boolean leftMatched = hasBeenRetruenLeft;
			hasBeenRetruenLeft = false;
			this.getLeftDataSet().nextRow();
			this.getRightDataSet().firstRow();
			if (leftMatched) {//不再返回空结果
				initTwoSizeCompareValue();
				return false;
			} else {
				Map<String, Object> joinResult = new HashMap<String, Object>();
				joinResult.putAll(leftCompareRowValue);
				setCurrentRow(joinResult);
				return true;
			}
		} else {//没到最后一条数据 或者是第一次循环
			if(isFirstLoop) {
				this.getRightDataSet().nextRow();
				// The compare uses the rows captured before nextRow, so the right cursor is
				// already one row ahead of the pair being tested.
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
				}
			}else {
				this.getRightDataSet().nextRow();
				Comparable leftCompareValue = (Comparable) leftCompareRowValue.get(this.getLeftField().toFullName());
				Comparable rightCompareValue = (Comparable) rightCompareRowValue.get(this.getRightField().toFullName());
				int compareResult = JoinUtil.compareTwoFieldValue(leftCompareValue, rightCompareValue,
						isChangeLeftToString(), isChangeRightToString());
				if (compareResult == 0) {
					hasBeenRetruenLeft = true;
				}
			}
			initTwoSizeCompareValue();
			return false;
		}
	}
}
