/*
 * Base for block nested loop joins. It loads a page of left rows, limited by estimated memory,
 * into a JoinBuffer keyed by each row's join value. Subclasses then walk the right data set one
 * row at a time against that page. The two shared fields are the buffered page and the current
 * right row. initTwoSizeCompareValue refreshes the right row on every call, but loads a new left
 * page only after a subclass has set leftJoinBuffer to null.
 */
package com.dornemex.abi.datasource.join.bnl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.AbstractJoinDataSet;
import com.dornemex.abi.datasource.join.base.JoinBuffer;
import com.dornemex.abi.datasource.memorymanage.DataRowSize;
import com.dornemex.abi.datasource.memorymanage.MemSizeConst;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.util.ConvertUtil;

import java.util.Map;

public abstract class AbstractBlockNestedLoopJoinDataSet extends
        AbstractJoinDataSet {
    /**
     * A null value means the next initTwoSizeCompareValue call loads the next left page.
     */
    protected JoinBuffer leftJoinBuffer;

    /**
     * Subclasses treat null here as the right side being used up for the current page.
     */
    protected Map<String, Object> rightCompareRowValue;

    public AbstractBlockNestedLoopJoinDataSet(AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption) {
        super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
    }

    @Override
    protected final void initTwoSizeCompareValue()
            throws AbstractDataSourceException, InterruptedException {
        rightCompareRowValue = getRightDataSet().getCurrentRow();
        if (leftJoinBuffer == null) {
            leftJoinBuffer = getOnePageRowValuesToMemory(getLeftDataSet(),
                    getLeftField(), isChangeLeftToString(), joinOption);
        }
    }

    private JoinBuffer getOnePageRowValuesToMemory(AbstractDataSet dataSet,
            DSFieldKey fieldKey, boolean changeToString, JoinOption joinOption)
            throws AbstractDataSourceException, InterruptedException {
        MetaInfo metaInfo = dataSet.getDataSetModel().getMetaInfo();
        DataRowSize rowSize = new DataRowSize(metaInfo);
        JoinBuffer joinBuffer = new JoinBuffer();
        int count = 0;
        int estimateSize = 0;
        // 每页左表数据在内存中最多缓存约50MB
        while (dataSet.hasNextRow() && estimateSize < MemSizeConst.ONE_PAGE_MAX_MEMSIZE) {
            Map<String, Object> leftRowValues = dataSet.getCurrentRow();
            Object leftCompareValue = leftRowValues.get(fieldKey.toFullName());
            if (changeToString) {
                // When the flag is set, the key is converted to a string so it compares on equal
                // terms with a right value converted the same way.
                leftCompareValue = ConvertUtil.convertToString(leftCompareValue);
            }
            joinBuffer.addValues(leftCompareValue, leftRowValues);
            // The left side advances past each buffered row, so the next page starts right after
            // this one.
            dataSet.nextRow();
            estimateSize += rowSize.sizeOf(leftRowValues);
            count++;
        }
        joinOption.setCachePageSize(count);
        return joinBuffer;
    }

    @Override
    protected void beforeFirst() throws AbstractDataSourceException,
            InterruptedException {
        // Clearing both fields makes the next initTwoSizeCompareValue load the first page again
        // from the rewound left side.
        leftJoinBuffer = null;
        rightCompareRowValue = null;
        getLeftDataSet().firstRow();
        getRightDataSet().firstRow();
    }
    
    @Override
    public final void close() {
        leftJoinBuffer = null;
        rightCompareRowValue = null;
        super.close();
    }
}
