/*
 * Writes a block of rows that the join left unmatched straight to the join result writer, as a
 * non-root step of the task. The data set is initialised first and then written with the new join
 * model's meta info through JoinFactory. It is closed afterwards.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;

/**
 * 右侧未匹配上的数据块写出任务，由任务直接执行写出。
 * 
 *
 */
public class NotMatchDataSetWriteTask extends JoinTaskTemplate<Object> {
    
    /** 序列化ID。**/
    private static final long serialVersionUID = 2330415275061034858L;
    /** 未匹配数据块。**/
    private AbstractAtomicDataSet notMatchDataSet;
    /** JOIN的写出器。**/
    private IDataSourceWriter joinResultWriter;
    /** 新的JOIN DataSetModel。**/
    private JoinDataSetModel newJoinDataSetModel;

    /**
     * 构造函数。
     * @param notMatchDataSet 未匹配的数据集合
     * @param joinResultWriter 写出对象
     * @param runtime 运行时
     * @param newJoinDataSetModel 新的set模型
     */
    public NotMatchDataSetWriteTask(AbstractAtomicDataSet notMatchDataSet, IDataSourceWriter joinResultWriter,
            JoinTaskRuntime runtime, JoinDataSetModel newJoinDataSetModel) {
        super(runtime, false);
        this.notMatchDataSet = notMatchDataSet;
        this.joinResultWriter = joinResultWriter;
        this.newJoinDataSetModel = newJoinDataSetModel;
    }

    @Override
    protected Object doCompute() {
        try {
            this.notMatchDataSet.init();
            MetaInfo metaInfo = this.newJoinDataSetModel.getMetaInfo();
            JoinFactory.writeOneDataSetResult(this.joinResultWriter, metaInfo, this.notMatchDataSet, this.taskRuntime);
        } catch (Exception e) {
            // Failures are not thrown. Completing exceptionally lets the template pass the
            // exception to the runtime once doCompute returns.
            completeExceptionally(e);
        } finally {
            // Closing happens after success or failure, including when init itself fails.
            CloseUtil.close(new Closeable[]{notMatchDataSet});
        }
        return null;
    }

}
