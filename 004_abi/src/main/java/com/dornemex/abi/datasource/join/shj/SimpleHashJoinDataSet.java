/*
 * Result set that reads out rows already joined by a list of fork-join tasks, one atomic dataset
 * per task, in list order. beforeFirst waits for every task and rewinds each dataset. The
 * comparison hooks then take datasets one at a time from the iterator, publishing each row as the
 * current row until all are exhausted. close waits at most briefly for each task before closing
 * its result.
 */
package com.dornemex.abi.datasource.join.shj;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.AbstractJoinDataSet;
import com.dornemex.abi.datasource.join.base.AbstractRecursiveTask;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SimpleHashJoinDataSet extends AbstractJoinDataSet {

  /**
   * Tasks that each produce one part of the join output; the list is emptied on close.
   */
  private List<AbstractRecursiveTask<AbstractAtomicDataSet>> joinDataSets;
  private Iterator<AbstractRecursiveTask<AbstractAtomicDataSet>> joinDataSetIterator;
  /**
   * Dataset now being read; null before the first row and once every dataset is used up.
   */
  private AbstractDataSet currentDataSet;

  public SimpleHashJoinDataSet(AbstractAtomicDataSet leftDataSet,
      AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel, JoinOption joinOption,
      List<AbstractRecursiveTask<AbstractAtomicDataSet>> joinDataSets) {
    super(leftDataSet, rightDataSet, joinDataSetModel, joinOption);

    this.joinDataSets = joinDataSets;
  }

  @Override
  public void beforeFirst() throws AbstractDataSourceException, InterruptedException {
    // Every task must finish here before reading starts; rewinding also allows a second pass after
    // an earlier one.
    for (AbstractRecursiveTask<AbstractAtomicDataSet> dataSet : joinDataSets) {
      // 等待数据集任务完成
      AbstractAtomicDataSet atomicDataSet = dataSet.join();
      // 把指针移动到第一行
      atomicDataSet.firstRow();
    }

    joinDataSetIterator = joinDataSets.iterator();
    currentDataSet = null;
    setCurrentRow(null);

  }

  /**
   * The task has already completed in beforeFirst, so join returns its result at once and firstRow
   * rewinds it again.
   */
  private AbstractDataSet initDataset(AbstractRecursiveTask<AbstractAtomicDataSet> dataSet)
      throws AbstractDataSourceException, InterruptedException {

    // 等待数据集任务完成
    AbstractAtomicDataSet atomicDataSet = dataSet.join();
    // 把指针移动到第一行
    atomicDataSet.firstRow();

    return atomicDataSet;
  }

  @Override
  protected void initTwoSizeCompareValue()
      throws AbstractDataSourceException, InterruptedException {
    // Advances to the next dataset only when none is active; with an empty task list
    // currentDataSet stays null and hasNextCompare is false.
    if (currentDataSet == null && joinDataSetIterator.hasNext()) {
      currentDataSet = initDataset(joinDataSetIterator.next());
    }

  }

  @Override
  protected boolean hasNextCompare() {
    return currentDataSet != null;
  }

  @Override
  protected boolean matchJoinCondition()
      throws AbstractDataSourceException, InterruptedException {

    // An exhausted dataset yields no row; false is returned after moving on. Example: datasets of
    // 2 and 0 rows give true, true, then false twice, ending with currentDataSet null.
    if (!currentDataSet.hasNextRow()) {
      // 当前数据集没有下一个了，重新加载一个
      currentDataSet = null;
      initTwoSizeCompareValue();
      return false;
    }

    // 连接的结果进行设置
    Map<String, Object> joinResult = currentDataSet.getCurrentRow();

    // 移动到下一行
    currentDataSet.nextRow();
    // 更新值
    setCurrentRow(joinResult);
    return true;
  }

  @Override
  public void close() {
    for (AbstractRecursiveTask<AbstractAtomicDataSet> dataSet : joinDataSets) {
      AbstractAtomicDataSet atomicDataSet = null;
      try {
        // A 1-nanosecond timeout means an unfinished task throws, the error is logged and its
        // dataset stays null.
        atomicDataSet = dataSet.get(1L, TimeUnit.NANOSECONDS);
        CloseUtil.close(new Closeable[]{atomicDataSet});
      } catch (Exception e) {
        LogUtil.error(e.getMessage(), e);
      } finally {
        CloseUtil.close(new Closeable[]{atomicDataSet});
      }
    }
    // Clearing the list means a later beforeFirst finds no tasks.
    joinDataSets.clear();
    currentDataSet = null;

    super.close();
  }
}
