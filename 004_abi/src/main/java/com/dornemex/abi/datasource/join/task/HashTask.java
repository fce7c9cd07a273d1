/*
 * Splits the left and right data sets of a join into the same number of buckets by hashing each
 * row's join value, so rows that can match end up in buckets with the same index. Each bucket pair
 * can then be joined on its own. Rows stream from each data set's current position into one
 * DataSetWriter per bucket, and only buckets that received rows become data sets. The result holds
 * one DataSetJoinPair per bucket index. On failure, partial buckets are closed and the task
 * completes exceptionally.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.util.DataSetWriter;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.util.ConvertUtil;
import com.dornemex.abi.util.CloseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 哈希分桶任务：按连接字段值的哈希把左右两个数据集分别拆成相同个数的桶，相同连接值的行落在同号的桶中，
 * 返回每个桶号对应的左右数据集对；没有数据的桶对应的一侧为null，两侧都没有数据时返回null。
 */
public class HashTask extends JoinTaskTemplate<List<DataSetJoinPair>> {

    private static final long serialVersionUID = -1850915327471284207L;

    private AbstractAtomicDataSet leftDataSet;
    private AbstractAtomicDataSet rightDataSet;
    private JoinDataSetModel joinDataSetModel;
    private JoinOption joinOption;

    public HashTask(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
            JoinDataSetModel joinDataSetModel, JoinOption joinOption, JoinTaskRuntime taskRuntime) {
        super(taskRuntime, false);
        this.leftDataSet = leftDataSet;
        this.rightDataSet = rightDataSet;
        this.joinDataSetModel = joinDataSetModel;
        this.joinOption = joinOption;
    }

    @Override
    protected List<DataSetJoinPair> doCompute() {
        // A bucket size below 1 is raised to 1, so the modulus in partition never divides by zero.
        int bucketSize = Math.max(1, joinOption.getBucketSize());
        List<AbstractAtomicDataSet> leftBuckets = null;
        List<AbstractAtomicDataSet> rightBuckets = null;
        try {
            // The left side is partitioned completely before the right; if the right side fails,
            // the left buckets already built are closed in the catch block.
            leftBuckets = partition(leftDataSet, joinDataSetModel.getLeftField(),
                    joinDataSetModel.isChangeLeftToString(), bucketSize);
            rightBuckets = partition(rightDataSet, joinDataSetModel.getRightField(),
                    joinDataSetModel.isChangeRightToString(), bucketSize);
        } catch (Exception e) {
            closeBuckets(leftBuckets);
            closeBuckets(rightBuckets);
            // After completeExceptionally the method returns null, so the outcome must be read
            // from the task's exception, not from this value.
            completeExceptionally(e);
            return null;
        }
        List<DataSetJoinPair> dataSetJoinPairs = new ArrayList<>(bucketSize);
        boolean hasData = false;
        for (int bucket = 0; bucket < bucketSize; bucket++) {
            AbstractAtomicDataSet left = leftBuckets.get(bucket);
            AbstractAtomicDataSet right = rightBuckets.get(bucket);
            // Stays false only when both inputs had no rows, and in that case the whole result is
            // null.
            hasData = hasData || left != null || right != null;
            dataSetJoinPairs.add(new DataSetJoinPair(left, right));
        }
        return hasData ? dataSetJoinPairs : null;
    }

    /**
     * 从数据集当前行开始读到末尾，按连接值写入各自的桶；空桶在结果中为null。
     */
    private List<AbstractAtomicDataSet> partition(AbstractAtomicDataSet dataSet, DSFieldKey joinField,
            boolean changeToString, int bucketSize) throws AbstractDataSourceException, InterruptedException {
        List<DataSetWriter> writers = new ArrayList<>(bucketSize);
        int[] rowCounts = new int[bucketSize];
        for (int bucket = 0; bucket < bucketSize; bucket++) {
            writers.add(new DataSetWriter(dataSet.getDataSetModel(), taskRuntime.getTempQingFileCache()));
        }
        List<AbstractAtomicDataSet> buckets = new ArrayList<>(bucketSize);
        Exception exception = null;
        try {
            String fieldName = joinField.toFullName();
            while (dataSet.hasNextRow()) {
                taskRuntime.checkTaskNormal();
                Map<String, Object> row = dataSet.getCurrentRow();
                Object joinValue = row.get(fieldName);
                // Converting before hashing makes, for example, 5 and "5" land in the same bucket;
                // both sides must end up with the same kind of value or matching rows go to
                // different buckets.
                if (changeToString) {
                    joinValue = ConvertUtil.convertToString(joinValue);
                }
                // Masking with Integer.MAX_VALUE clears the sign bit, so the index is never
                // negative. Example: hash -7 becomes 2147483641, and 2147483641 % 4 gives bucket
                // 1. Objects.hashCode gives 0 for null, so every null join value goes to bucket 0.
                int bucket = (Objects.hashCode(joinValue) & Integer.MAX_VALUE) % bucketSize;
                writers.get(bucket).addRow(row, joinOption.getCachePageSize());
                // The counts record which writers got rows, so empty buckets can be turned into
                // null below.
                rowCounts[bucket]++;
                dataSet.nextRow();
            }
            for (int bucket = 0; bucket < bucketSize; bucket++) {
                // Data sets are created only after all rows are written; buckets with no rows get
                // null and no data set is made.
                buckets.add(rowCounts[bucket] == 0 ? null : writers.get(bucket).createDataSet(true));
            }
            return buckets;
        } catch (AbstractDataSourceException | InterruptedException | RuntimeException e) {
            exception = e;
            closeBuckets(buckets);
            throw e;
        } finally {
            if (exception != null) {
                for (DataSetWriter writer : writers) {
                    writer.clear(exception);
                }
            }
        }
    }

    private void closeBuckets(List<AbstractAtomicDataSet> buckets) {
        CloseUtil.close(buckets);
    }
}
