/*
 * Registry and base class for join algorithms: a static map ties each join strategy to a factory
 * instance, and each factory implements inner, full and left joins that stream their results into
 * a writer. Two helpers do the writing: writeOneDataSetResult copies an already positioned set row
 * by row, mapping each row map into the join's column order, while writeJoinResult first
 * initialises a join data set and then writes its prepared array rows. Both check the task before
 * each row, count the rows written and close the set in a finally block.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.bnl.BlockNestedLoopJoinFactory;
import com.dornemex.abi.datasource.join.shj.SimpleHashJoinFactory;
import com.dornemex.abi.datasource.join.snl.SimpleNestedLoopJoinFactory;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public abstract class JoinFactory {

    public enum JoinStrategy {
        SNLJOIN, BNLJOIN, SMJOIN, SHJOIN
    }

    private static Map<JoinStrategy, JoinFactory> joinFactorys;

    static {
        // Filled once at class load; SMJOIN has no entry, so getJoinFactory returns null for it.
        joinFactorys = new HashMap<JoinStrategy, JoinFactory>();
        joinFactorys.put(JoinStrategy.BNLJOIN, new BlockNestedLoopJoinFactory());
        joinFactorys.put(JoinStrategy.SHJOIN, new SimpleHashJoinFactory());
        joinFactorys.put(JoinStrategy.SNLJOIN, new SimpleNestedLoopJoinFactory());
    }

    public JoinFactory() {
    }

    public abstract void innerJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet, JoinDataSetModel dataSetModel, JoinOption option,
            IDataSourceWriter writer, JoinTaskRuntime runntime) throws AbstractDataSourceException, InterruptedException;

    public abstract void fullJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet oldLeftDataSet,
            AbstractAtomicDataSet rightDataSet, JoinDataSetModel dataSetModel, JoinOption option,
            IDataSourceWriter writer, JoinTaskRuntime runntime) throws AbstractDataSourceException, InterruptedException;

    public abstract void leftJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet,
            AbstractAtomicDataSet rightDataSet, JoinDataSetModel dataSetModel, JoinOption option,
            IDataSourceWriter writer, JoinTaskRuntime runntime) throws AbstractDataSourceException, InterruptedException;

    public static void writeOneDataSetResult(IDataSourceWriter tmpQsDataSourceWriter, MetaInfo joinMetaInfo,
            AbstractDataSet oneDataSetResult, JoinTaskRuntime taskRuntime) throws AbstractDataSourceException,
            InterruptedException {
        try {
            // No init is called here, so the caller must position the set on its first row
            // beforehand.
            while (oneDataSetResult.hasNextRow()) {
                taskRuntime.checkTaskNormal();
                Map<String, Object> currentRow = oneDataSetResult.getCurrentRow();
                // The row is laid out by joinMetaInfo, not by the set's own MetaInfo, so its
                // values land in the join result's column order.
                Object[] mapToObject = JoinUtil.mapToObject(joinMetaInfo, currentRow);
                tmpQsDataSourceWriter.writeData(mapToObject);
                taskRuntime.increaseRowCount();
                oneDataSetResult.nextRow();
            }
        } finally {
            // Closing in finally releases the set even when the task check or the writer throws.
            CloseUtil.close(new Closeable[]{oneDataSetResult});
        }
    }

    protected void writeJoinResult(IDataSourceWriter qsDataSourceWriter, AbstractDataSet joininDataSet,
            JoinTaskRuntime runtimeTask) throws AbstractDataSourceException, InterruptedException {
        try {
            // init positions the join on its first row, and setCurrentRow has already built the
            // array form that is written below.
            joininDataSet.init();
            while (joininDataSet.hasNextRow()) {
                runtimeTask.checkTaskNormal();
                qsDataSourceWriter.writeData(joininDataSet.getCurrentArrayDatas());
                runtimeTask.increaseRowCount();
                joininDataSet.nextRow();
            }
        } finally {
            CloseUtil.close(new Closeable[]{joininDataSet});
        }
    }

    public static JoinFactory getJoinFactory(JoinStrategy joinStrategy) {
        return joinFactorys.get(joinStrategy);
    }
}
