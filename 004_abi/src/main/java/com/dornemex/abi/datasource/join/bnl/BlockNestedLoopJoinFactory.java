/*
 * Builds the block nested loop data set that fits the requested join type and hands it to the
 * shared writeJoinResult, together with the writer and runtime. The inner, full and left join
 * types are overridden here, and each simply wraps the two atomic data sets in the matching join
 * data set.
 */
package com.dornemex.abi.datasource.join.bnl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;

public class BlockNestedLoopJoinFactory extends JoinFactory {

    @Override
    public void innerJoin(MultiDataSourceWrap multiDataSourceWrap,
            AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption,
            IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
            throws AbstractDataSourceException, InterruptedException {
        // Inner join emits only matched left and right pairs.
        AbstractDataSet joininDataSet = new BlockNestedLoopInnerJoinDataSet(
                leftDataSet, rightDataSet,
                joinDataSetModel, joinOption);
        writeJoinResult(joinResultWriter, joininDataSet, runtime);
    }

    @Override
    public void fullJoin(MultiDataSourceWrap multiDataSourceWrap,
            AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption,
            IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
            throws AbstractDataSourceException, InterruptedException {
        // Full join emits matched pairs and unmatched left rows in its first pass. It then swaps
        // the sides and emits the unmatched rows of the original right side in a second pass.
        AbstractDataSet joininDataSet = new BlockNestedLoopFullJoinDataSet(
                leftDataSet, rightDataSet,
                joinDataSetModel, joinOption);
        writeJoinResult(joinResultWriter, joininDataSet, runtime);
    }

    @Override
    public void leftJoin(MultiDataSourceWrap multiDataSourceWrap,
            AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption,
            IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
            throws AbstractDataSourceException, InterruptedException {
        // Left join emits matched pairs and, after each page has met the whole right side, the
        // left rows of that page that never matched.
        AbstractDataSet joininDataSet = new BlockNestedLoopLeftJoinDataSet(
                leftDataSet, rightDataSet,
                joinDataSetModel, joinOption);
        writeJoinResult(joinResultWriter, joininDataSet, runtime);
    }
}
