/*
 * Left outer join over BNL pages. It works like the inner join, with one addition: when the right
 * side is used up for the current page, the left rows the buffer reports as unvisited are emitted
 * one per call before the next page loads. These rows are published as their own map, so only
 * left-side values are set.
 */
package com.dornemex.abi.datasource.join.bnl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.util.ConvertUtil;

import java.util.Map;

public class BlockNestedLoopLeftJoinDataSet extends
        AbstractBlockNestedLoopJoinDataSet {

    public BlockNestedLoopLeftJoinDataSet(AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
        super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
    }

    @Override
    protected final boolean hasNextCompare() {
        return leftJoinBuffer != null && !leftJoinBuffer.isEmpty();
    }

    @Override
    protected final boolean matchJoinCondition()
            throws AbstractDataSourceException, InterruptedException {
        if (rightCompareRowValue == null) {
            // 右表没有数据了，取出左表中没有被关联过到的所有行
            Map<String, Object> leftCompareRowValue = leftJoinBuffer
                    .pollUnvisitedValue();

            // Once the page is empty, it is dropped and the right side is rewound; later calls
            // then load the next page.
            if (leftJoinBuffer.isEmpty()) {
                leftJoinBuffer = null;
                getRightDataSet().firstRow();
            }

            if (leftCompareRowValue != null) {

                setCurrentRow(leftCompareRowValue);
                return true;
            }

            // No unvisited row came back, so this loads the next page and returns false to keep
            // the caller looping.
            initTwoSizeCompareValue();
            return false;
        }

        Object rightValue = rightCompareRowValue.get(getRightField()
                .toFullName());
        if (isChangeRightToString()) {
            rightValue = ConvertUtil.convertToString(rightValue);
        }
        Map<String, Object> leftCompareRowValue = leftJoinBuffer
                .getNextValue(rightValue);
        // After a hit the right row stays put, so the next call looks for that row's following
        // match in the page.
        if (leftCompareRowValue != null) {

            Object[] rowDatas = new Object[getMetaInfo().getSize()];
            JoinUtil.fillInArrayFromMap(getMetaInfo(), leftCompareRowValue,
                    rowDatas);
            JoinUtil.fillInArrayFromMap(getMetaInfo(), rightCompareRowValue,
                    rowDatas);
            setCurrentArrayDatas(rowDatas);
            return true;
        }

        // This right row is done: the cursor is reset and the right side advances.
        leftJoinBuffer.resetVisitingDataIndex();
        getRightDataSet().nextRow();
        initTwoSizeCompareValue();
        return false;
    }
}
