/*
 * Inner join over BNL pages. Each right row is compared with the buffered left page, and one
 * combined row is emitted for each match the buffer returns. When the right side runs out, the
 * page is dropped, the right side rewinds, and the next left page loads. The join ends when no
 * page is left, and rows without a match on either side are never emitted.
 */
package com.dornemex.abi.datasource.join.bnl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.util.ConvertUtil;

import java.util.Map;

public class BlockNestedLoopInnerJoinDataSet extends
        AbstractBlockNestedLoopJoinDataSet {

    public BlockNestedLoopInnerJoinDataSet(AbstractAtomicDataSet leftDataSet,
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
        // The right side is used up for this page. Dropping the buffer and rewinding makes the
        // init call load the next left page, which ends the join through hasNextCompare once the
        // left side is done.
        if (rightCompareRowValue == null) {
            leftJoinBuffer = null;
            getRightDataSet().firstRow();
            initTwoSizeCompareValue();
            return false;
        }
        Object rightValue = rightCompareRowValue
                .get(getRightField().toFullName());
        if (isChangeRightToString()) {
            rightValue = ConvertUtil.convertToString(rightValue);
        }
        // The right row is not advanced after a hit, so repeated calls return the next matching
        // left row each time, until null.
        Map<String, Object> leftCompareRowValue = leftJoinBuffer
                .getNextValue(rightValue);
        if (leftCompareRowValue != null) {

            Object[] rowDatas = new Object[getMetaInfo().getSize()];
            JoinUtil.fillInArrayFromMap(getMetaInfo(), leftCompareRowValue,
                    rowDatas);
            JoinUtil.fillInArrayFromMap(getMetaInfo(), rightCompareRowValue,
                    rowDatas);
            setCurrentArrayDatas(rowDatas);
            return true;
        }

        // Resetting the cursor lets the next right row scan the page from the start.
        leftJoinBuffer.resetVisitingDataIndex();
        getRightDataSet().nextRow();
        initTwoSizeCompareValue();
        return false;
    }
}
