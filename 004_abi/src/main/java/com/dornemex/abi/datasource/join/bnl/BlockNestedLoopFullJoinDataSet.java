/*
 * Full outer join done in two passes over BNL pages. The first pass acts like the left join: it
 * emits matched pairs and, as each page finishes, the left rows that never matched. Then the two
 * sides are swapped. In the second pass each probing row's key goes to getNextValue with nothing
 * emitted, and at the end of each page pollUnvisitedValue emits the buffered rows still reported
 * as unvisited. isFirstLoop tracks which pass is running.
 */
package com.dornemex.abi.datasource.join.bnl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.util.ConvertUtil;

import java.util.Map;

public class BlockNestedLoopFullJoinDataSet extends
        AbstractBlockNestedLoopJoinDataSet {

    public BlockNestedLoopFullJoinDataSet(AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
        super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
    }

    /**
     * True while the original left side is the buffered one; false after the swap.
     */
    private boolean isFirstLoop = true;

    @Override
    protected final void beforeFirst() throws AbstractDataSourceException,
            InterruptedException {
        // A rewind after the swap swaps the sides back, so the read starts again at the first pass.
        if (!isFirstLoop) {
            isFirstLoop = true;
            exchangeBothSide();
        }
        super.beforeFirst();
    }

    @Override
    protected final boolean hasNextCompare()
            throws AbstractDataSourceException, InterruptedException {
        boolean hasNextCompare = leftJoinBuffer != null
                && !leftJoinBuffer.isEmpty();
        // When the first pass runs out of pages, the second pass starts instead of the join
        // ending.
        if (isFirstLoop && !hasNextCompare) {
            // 第二次循环时将左右两个数据集交换
            isFirstLoop = false;
            exchangeBothSide();

            // This resets the state the same way the base beforeFirst does, but keeps the swap
            // that was just made.
            leftJoinBuffer = null;
            rightCompareRowValue = null;
            getLeftDataSet().firstRow();
            getRightDataSet().firstRow();
            initTwoSizeCompareValue();
            // Returning true keeps the caller looping, even if the swapped side turns out to be
            // empty.
            return true;
        }
        return hasNextCompare;
    }

    @Override
    protected final boolean matchJoinCondition()
            throws AbstractDataSourceException, InterruptedException {
        if (rightCompareRowValue == null) {
            // 右表没有数据了，取出左表中没有被关联过到的所有行
            Map<String, Object> leftCompareRowValue = leftJoinBuffer
                    .pollUnvisitedValue();

            // Once the page has no rows left, it is dropped and the right side is rewound, so the
            // next init loads the next page.
            if (leftJoinBuffer.isEmpty()) {
                leftJoinBuffer = null;
                getRightDataSet().firstRow();
            }

            if (leftCompareRowValue != null) {

                setCurrentRow(leftCompareRowValue);
                return true;
            }

            // This loads the next page, if any, and returns false so the caller keeps looping.
            initTwoSizeCompareValue();
            return false;
        }

        if (isFirstLoop) {
            Object rightValue = rightCompareRowValue.get(getRightField()
                    .toFullName());
            if (isChangeRightToString()) {
                rightValue = ConvertUtil.convertToString(rightValue);
            }
            Map<String, Object> leftCompareRowValue = leftJoinBuffer
                    .getNextValue(rightValue);
            if (leftCompareRowValue != null) {

                // Both maps are written into one array laid out by the join's meta info, left
                // first and then right.
                Object[] rowDatas = new Object[getMetaInfo().getSize()];
                JoinUtil.fillInArrayFromMap(getMetaInfo(), leftCompareRowValue,
                        rowDatas);
                JoinUtil.fillInArrayFromMap(getMetaInfo(), rightCompareRowValue,
                        rowDatas);
                setCurrentArrayDatas(rowDatas);
                return true;
            }

            // This right row has no more matches, so the page cursor is reset for the next right
            // row.
            leftJoinBuffer.resetVisitingDataIndex();
            getRightDataSet().nextRow();
            initTwoSizeCompareValue();
        } else {
            Object rightValue = rightCompareRowValue.get(getRightField()
                    .toFullName());
            if (isChangeRightToString()) {
                rightValue = ConvertUtil.convertToString(rightValue);
            }
            // The match is thrown away because the second pass emits no pairs; it only feeds the
            // visited marking.
            leftJoinBuffer.getNextValue(rightValue);
            getRightDataSet().nextRow();
            initTwoSizeCompareValue();
        }

        return false;
    }
}
