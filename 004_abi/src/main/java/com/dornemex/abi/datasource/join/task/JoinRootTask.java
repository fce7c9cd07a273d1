/*
 * Root of a join run, built with true passed to the template. Its computation builds a DataSetTask
 * for the request's data-set model, calls invoke on it, and returns that task's result.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;

/**
 * JOIN的根任务：在工作节点的线程池中执行请求的数据集模型，执行后结束任务（见JoinTaskTemplate）。
 */
public class JoinRootTask extends JoinTaskTemplate<AbstractAtomicDataSet> {

    private static final long serialVersionUID = -3530417418622356081L;

    public JoinRootTask(JoinTaskRuntime runtime) {
        super(runtime, true);
    }

    /**
     * 由根任务触发的数据集计算，结果放入多数据源包装器中。
     */
    @Override
    protected AbstractAtomicDataSet doCompute() {
        DataSetTask dataSetTask = new DataSetTask(taskRuntime, taskRuntime.getTaskRequest().getDataSetModel(), true);
        return dataSetTask.invoke();
    }
}
