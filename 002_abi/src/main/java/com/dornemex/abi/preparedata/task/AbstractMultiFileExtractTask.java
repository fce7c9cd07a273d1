/*
 * Base for callable tasks that each extract one entity into a shared data file, usually on a pool
 * thread. The constructor runs on the submitting thread and captures the request context, the
 * trace span and a DB executor. call() restores that request context on the worker thread and
 * delegates to the subclass's doEntityExecute. It then reports one finished entity to the
 * callback. On IO worker pool threads it also folds the trace spans created there back under the
 * captured span. Subclasses must fill relations, sourcesMap and entityExtractContext, because
 * call() passes entityExtractContext as it stands.
 */
package com.dornemex.abi.preparedata.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.transaction.ITransactionFactoryStrategy;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class AbstractMultiFileExtractTask implements Callable<String> {
    //请求相关的，只需要从主线程获取一次，后续直接使用
    protected ServerRequestInvokeContext serverRequestInvokeContext;
    /**
     * Span of the submitting thread; root spans created on an IO worker thread are appended to its
     * children once call() ends.
     */
    protected TraceSpan currentTraceSpan;

    protected UserContext userContext;
    protected IDBExecutor iDBExecutor;
    protected AbstractEntity entity;

    protected List<Relation> relations;
    /**
     * Initial capacity 8; subclasses fill it keyed by source name, and it is handed by reference
     * to the extract context.
     */
    protected Map<String, AbstractSource> sourcesMap = new HashMap<>(8);
    protected Map<String, AbstractEntity> entityNamesMap;

    //对Box的支持，数据所属对象的ID
    protected String ownerId;
    protected IFile finalDataFile;
    //回调接口
    protected IMultiFilePrepareDataCallBack backFunction;
    //入口参数，所有实体独立为一个 context， Entity任务的入口
    protected EntityExtractContext entityExtractContext;

    /**
     * Captures the request context and trace span here because ServerRequestInvokeContext and
     * TracerUtil are read from the current thread. The executor comes from the registered
     * ICustomDBStrategy.
     */
    public AbstractMultiFileExtractTask(UserContext userContext, AbstractEntity entity, IFile finalDataFile, IMultiFilePrepareDataCallBack backFunction) {
        this.userContext = userContext;
        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        assert dbStrategy != null;
        this.iDBExecutor = dbStrategy.getDBExecutor();
        this.entity = entity;
        this.finalDataFile = finalDataFile;
        this.backFunction = backFunction;
        serverRequestInvokeContext = ServerRequestInvokeContext.get();
        currentTraceSpan = TracerUtil.getCurrentTraceSpan();
    }

    @Override
    public String call() throws InterruptedException, AbstractIntegratedException, AbstractSourceException, LockRequireException, AbstractDataSourceException {
        // Installed before the interrupt check and the entity work so both see the submitting
        // request; removed in finally so the pooled thread does not keep it.
        ServerRequestInvokeContext.setThreadLocal(serverRequestInvokeContext);
        String warming = null;
        try {
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
            warming = doEntityExecute(entityExtractContext);
            // Counted only on success; an exception from doEntityExecute skips finishOneEntity and
            // propagates after the finally block.
            if (backFunction != null) {
                backFunction.finishOneEntity();
            }
        } finally {
            ServerRequestInvokeContext.removeThreadLocal();
            // 处理子链关系
            if (Thread.currentThread().getName().startsWith(ThreadPoolManage.ABIThreadPoolName.ABI_IO_WORKER_TASK_HANDLER.getPoolName())) {
                // 合并多线程下产生的根链路
                List<TraceSpan> children = currentTraceSpan.getChildren();
                List<TraceSpan> rootTraceSpans = TracerUtil.getRootTraceSpans();
                // Merges only when this thread produced root spans; an empty list leaves the
                // parent span's children unchanged.
                if (children != null && !rootTraceSpans.isEmpty()) {
                    children.addAll(rootTraceSpans);
                }
                // Clears this thread's trace cache so the next task on the same pooled thread
                // starts without the spans merged above.
                TracerUtil.clearCurrentThreadCache();
            }
        }
        return warming;
    }


    public EntityExtractContext getEntityExtractContext() {
        return entityExtractContext;
    }

    /**
     * 子类实现具体执行逻辑， Entity 专属
     *
     * @param entityExtractContext 实体提取上下文
     */
    protected abstract String doEntityExecute(EntityExtractContext entityExtractContext) throws InterruptedException, AbstractSourceException, AbstractIntegratedException, AbstractDataSourceException, LockRequireException;

    protected ITransactionManagement getTx() {
        // Each call creates a new transaction manager from the registered strategy; nothing is
        // cached or shared between calls.
        ITransactionFactoryStrategy transactionFactoryStrategy = CustomStrategyRegistrar.getStrategy(ITransactionFactoryStrategy.class);
        return transactionFactoryStrategy.createTransactionManageMent();
    }
}
