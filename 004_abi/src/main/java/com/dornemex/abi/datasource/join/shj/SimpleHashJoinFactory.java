/*
 * Hash-based join strategy: inner, left and full joins all go through doHashJoin. A HashTask
 * splits both sides into matching left and right pairs. Each pair becomes a task: a
 * DataSetJoinTask when both sides have rows, or a NotMatchDataSetWriteTask that writes one side's
 * unmatched rows when the join type allows it. All tasks run together through
 * ForkJoinTask.invokeAll and write to the shared writer, and the join type comes from the copied
 * model rather than from which public method was called.
 */
package com.dornemex.abi.datasource.join.shj;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.join.task.DataSetJoinPair;
import com.dornemex.abi.datasource.join.task.DataSetJoinTask;
import com.dornemex.abi.datasource.join.task.HashTask;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.task.JoinTaskTemplate;
import com.dornemex.abi.datasource.join.task.NotMatchDataSetWriteTask;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * 采用的是hash算法进行关联
 */
public class SimpleHashJoinFactory extends JoinFactory {

    /**
     * The wrapper argument is not passed on; inner join semantics come from the model's join type
     * in invokeEachJoin.
     */
    @Override
    public void innerJoin(
        MultiDataSourceWrap multiDataSourceWrap,
        AbstractAtomicDataSet leftDataSet,
        AbstractAtomicDataSet rightDataSet,
        JoinDataSetModel joinDataSetModel,
        JoinOption joinOption,
        IDataSourceWriter joinResultWriter,
        JoinTaskRuntime runtime) throws AbstractDataSourceException, InterruptedException {

        doHashJoin(leftDataSet, rightDataSet, joinDataSetModel, joinOption, joinResultWriter, runtime);

    }

    /**
     * Same path as inner join; right-only rows are written only because the model's type is
     * FullJoin.
     */
    @Override
    public void fullJoin(
        MultiDataSourceWrap multiDataSourceWrap,
        AbstractAtomicDataSet leftDataSet,
        AbstractAtomicDataSet rightDataSet,
        JoinDataSetModel joinDataSetModel,
        JoinOption joinOption,
        IDataSourceWriter joinResultWriter,
        JoinTaskRuntime runtime) throws AbstractDataSourceException, InterruptedException {

        doHashJoin(leftDataSet, rightDataSet, joinDataSetModel, joinOption, joinResultWriter, runtime);
    }

    @Override
    public void leftJoin(
        MultiDataSourceWrap multiDataSourceWrap,
        AbstractAtomicDataSet leftDataSet,
        AbstractAtomicDataSet rightDataSet,
        JoinDataSetModel joinDataSetModel,
        JoinOption joinOption,
        IDataSourceWriter joinResultWriter,
        JoinTaskRuntime runtime) throws AbstractDataSourceException, InterruptedException {
        // Left-only rows are kept because the model's type is not InnerJoin.
        doHashJoin(leftDataSet, rightDataSet, joinDataSetModel, joinOption, joinResultWriter, runtime);
    }

    private void doHashJoin(
        AbstractAtomicDataSet leftDataSet,
        AbstractAtomicDataSet rightDataSet,
        JoinDataSetModel joinDataSetModel,
        JoinOption joinOption,
        IDataSourceWriter joinResultWriter,
        JoinTaskRuntime runtime) {

        // invoke runs the hashing in the calling thread and blocks until it returns the pairs.
        HashTask hashTask = new HashTask(leftDataSet, rightDataSet, joinDataSetModel, joinOption, runtime);
        // The raw cast means a result of another element type fails only when a pair is read.
        List<DataSetJoinPair> dataSetJoinPairs = (List) hashTask.invoke();

        // A null result means no partitions, so nothing is written.
        if (null == dataSetJoinPairs) {
            // 没有分组结果，不需要连接
            return;
        }

        // 分批连接结果
        JoinDataSetModel newJoinDataSetModel = JoinDataSetModel.copy(joinDataSetModel);
        // Only the cache page size and bucket size are carried over; the first argument is null
        // and both flags are false for every per-pair join.
        JoinOption newJoinOption = new JoinOption(
            null,
            false,
            joinOption.getCachePageSize(),
            false,
            joinOption.getBucketSize()
        );

        // The copied model is shared by all pair tasks.
        invokeEachJoin(joinResultWriter, runtime, dataSetJoinPairs, newJoinDataSetModel, newJoinOption);
    }

    private void invokeEachJoin(IDataSourceWriter joinResultWriter,
        JoinTaskRuntime runtime,
        List<DataSetJoinPair> dataSetJoinPairs,
        JoinDataSetModel newJoinDataSetModel,
        JoinOption newJoinOption) {
        // The tasks are run together by ForkJoinTask.invokeAll after this loop, which returns only
        // when all have finished and rethrows a task's exception.
        List<JoinTaskTemplate> tasks = new ArrayList<>(dataSetJoinPairs.size());
        for (DataSetJoinPair joinPair : dataSetJoinPairs) {

            AbstractAtomicDataSet left = joinPair.getLeft();
            AbstractAtomicDataSet right = joinPair.getRight();

            // A pair with neither side is skipped for every join type.
            if (null == left && null == right) {
                // 两个表都没有数据，不进行连接
                continue;
            }

            // Only this case runs a real join; the one-sided cases below never compare rows.
            if (null != left && null != right) {
                // 两个表都有数据才进行连接
                DataSetJoinTask dataSetJoinTask =
                    new DataSetJoinTask(left, right, newJoinDataSetModel, newJoinOption, runtime);
                dataSetJoinTask.setJoinDataWriter(joinResultWriter);
                tasks.add(dataSetJoinTask);
                continue;
            }

            // right == null
            // 当前一个表在另外一个表没有数据，如果是内连接的话，不能写
            JoinDataSetModel.JoinType joinType = newJoinDataSetModel.getJoinType();
            // Reached with a missing right side: left rows are written unmatched for any join type
            // other than InnerJoin. Example: a pair with left rows and no right is written under a
            // left join but dropped under an inner join.
            if (null != left && joinType != JoinDataSetModel.JoinType.InnerJoin) {
                NotMatchDataSetWriteTask task =
                    new NotMatchDataSetWriteTask(left, joinResultWriter, runtime, newJoinDataSetModel);
                tasks.add(task);
                continue;
            }

            // left == null
            // 当前一个表在另外一个表没有数据，如果是内连接或则左连接的话，不能写
            if (null != right && joinType == JoinDataSetModel.JoinType.FullJoin) {
                // Reached with a missing left side: right-only rows are written only for a full
                // join, so both inner and left joins drop them.
                NotMatchDataSetWriteTask task =
                    new NotMatchDataSetWriteTask(right, joinResultWriter, runtime, newJoinDataSetModel);
                tasks.add(task);
            }
        }

        // 就像fork一样，但是可以包含更多的任务
        ForkJoinTask.invokeAll(tasks);
    }
}
