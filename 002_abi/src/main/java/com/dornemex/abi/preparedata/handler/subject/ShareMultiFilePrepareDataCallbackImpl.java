/*
 * Reports progress when several entities are extracted by parallel threads into one shared cache.
 * Each thread gets its own ThreadProgressModel. The shared progressModel, written to the global
 * session, follows only the oldest unfinished entity. Entries enter modelQueue in startOneEntity()
 * order, and finishOneEntity() removes them from the head, also counting every already-finished
 * entry behind it. So the finished-entity count rises in start order even when later entities end
 * first. start() must run before startOneEntity() because it creates the row listener. finishAll()
 * clears the queue and stores the final model.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.strategy.ISubjectPrepareDataLimitStrategy;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 多图共享缓存时的回调类
 */

public class ShareMultiFilePrepareDataCallbackImpl implements IMultiFileCallbackFunction {

    private ProgressModel progressModel;

    /**
     * Set only by finishAll(AbstractException); the message-based finishAll leaves it unchanged.
     */
    private AbstractException e;

    /**
     * Last processor created by any thread. startOneEntity() first stores this previous value in
     * the new entry, then replaces it with the entry's own processor.
     */
    private ProgressProcessor progressProcessor;

    private DealtRowsChangedLisenterImpl dealtRowsChangedLisenter;

    /**
     * Global session that receives every stored state of progressModel.
     */
    private IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();

    /**
     * 消息异步发送队列，每个元素有个标志位isFinished，在消息队列里面插入的顺序和progressModel插入的顺序必须保持一致
     */
    private volatile Queue<ThreadProgressModel>
            modelQueue = new LinkedBlockingQueue<ThreadProgressModel>();

    /**
     * 每个线程私有的工作进度模型等信息。
     */
    private static ThreadLocal<ThreadProgressModel>
            progressModelThreadLocal = new ThreadLocal<ThreadProgressModel>();

    /**
     * 构造函数
     *
     * @param progressModel 工作进度模型
     */
    public ShareMultiFilePrepareDataCallbackImpl(ProgressModel progressModel) {
        this.progressModel = progressModel;
    }

    @Override
    public AbstractException getException() {
        return e;
    }

    /**
     * 完成所有图的处理（有异常时执行它）
     *
     * @param exception 异常信息
     */
    @Override
    public void finishAll(AbstractException exception) {
        this.e = exception;
        this.progressModel.finish(exception);
        // After the queue is cleared, row updates from still-running threads no longer match the
        // head, so they stop touching the shared model.
        modelQueue.clear();
        globalQingSession.setCache(progressModel);
    }

    /**
     * 完成所有图的处理（无异常时执行它）
     */
    @Override
    public void finishAll(String subMessage, int subCode) {
        progressModel.finish(subMessage, subCode);
        modelQueue.clear();
        globalQingSession.setCache(progressModel);
    }

    private class DealtRowsChangedLisenterImpl
            implements ProgressProcessor.IDealtRowsChangedLisenter {
        /**
         * Always updates the calling thread's own model. The shared model changes only when that
         * thread's entry is at the queue head. A thread that never called startOneEntity() has no
         * entry and is ignored.
         */
        public void fireDataChanged(long dealRows, long totalRows) {
            ThreadProgressModel threadProgressModel = progressModelThreadLocal.get();
            if (threadProgressModel != null) {
                ProgressModel model = threadProgressModel.getProgressModel();
                model.setTotalRows(totalRows);
                model.setDealRows(dealRows);

                if (threadProgressModel == modelQueue.peek()) {
                    progressModel.setTotalRows(totalRows);
                    progressModel.setDealRows(dealRows);
                    globalQingSession.setCache(progressModel);
                }
            }
        }
    }

    @Override
    public void start() {
        // 创建进度同步机制
        this.dealtRowsChangedLisenter = new DealtRowsChangedLisenterImpl();
        globalQingSession.setCache(progressModel);
    }

    @Override
    public ProgressProcessor startOneEntity() {
        // 创建当前线程的进度信息
        ThreadProgressModel threadProgressModel = new ThreadProgressModel();
        // 添加当前表到队尾
        this.modelQueue.offer(threadProgressModel);
        // 设置当前线程的进度模型和处理器
        threadProgressModel.setProgressProcessor(this.progressProcessor);
        // Each thread gets a fresh ProgressModel, so its rows can be copied into the shared model
        // once its entry reaches the head.
        threadProgressModel.setProgressModel(new ProgressModel());
        // 设置当前线程的进度模型
        progressModelThreadLocal.set(threadProgressModel);

        // 更新总量
        this.dealtRowsChangedLisenter.fireDataChanged(0, -1);
        // 创建进度处理器
        long limit = getSubjectPrepareDataLimitStrategyImpl();
        ProgressProcessor processor = new ProgressProcessor(limit);
        processor.setDealtRowsChangedLisenter(this.dealtRowsChangedLisenter);
        // The entry's processor now replaces the earlier value set above, so finishOneEntity() on
        // this thread calls dealtAllRows() on its own processor.
        threadProgressModel.setProgressProcessor(processor);
        this.progressProcessor = processor;
        return processor;
    }

    @Override
    public void finishOneEntity() {
        // A thread with no entry from startOneEntity() does nothing here.
        ThreadProgressModel threadProgressModel = progressModelThreadLocal.get();
        if (threadProgressModel != null) {
            // 通知进度处理器保存当前进度
            threadProgressModel.getProgressProcessor().dealtAllRows();
            // Holding the queue lock makes the head check, the removals and the finished flag one
            // step, so an entry cannot be flagged after the head thread has already walked past
            // it.
            synchronized (modelQueue) {
                ThreadProgressModel firstModel = modelQueue.peek();
                // Example: entities A, B and C start in that order, and B ends first, so B is only
                // flagged finished. When A ends it is counted and removed; B is then counted and
                // removed. C, still running, becomes the head, and its rows are copied into the
                // shared model, giving two more finished entities.
                if (firstModel != null && threadProgressModel == firstModel) {
                    // 更新进度模型的抽取表个数
                    progressModel.finishOneEntity();
                    // 从队头删除当前图表
                    modelQueue.poll();
                    // 有快速执行的表，检查它们的执行情况并通知前台
                    while (!modelQueue.isEmpty()) {
                        ThreadProgressModel head = modelQueue.peek();
                        if (head.isFinished()) {
                            // 更新进度模型的抽取表个数
                            progressModel.finishOneEntity();
                            // 从队头删除当前图表
                            modelQueue.poll();
                        } else {
                            // 未执行完成的表，应该就是慢的，更新至进度模型
                            ProgressModel model = head.getProgressModel();
                            if (model != null) {
                                progressModel.setTotalRows(model.getTotalRows());
                                progressModel.setDealRows(model.getDealRows());
                                break;
                            }
                        }
                    }
                    // 通知前台
                    globalQingSession.setCache(progressModel);
                } else {
                    // A non-head entry stays queued; the thread whose entry is at the head counts
                    // it later.
                    threadProgressModel.setFinished(true);
                }
            }
        }
    }

    @Override
    public void setTotalEntity(int totalEntitySize) {
        // Total and metadata changes go straight to the shared model and the global session, with
        // no queue check.
        progressModel.setTotalEntity(totalEntitySize);
        globalQingSession.setCache(progressModel);
    }

    @Override
    public void setMetaChanged(boolean metaChange) {
        progressModel.setMetaChanged(metaChange);
        globalQingSession.setCache(progressModel);
    }

    /**
     * Looked up for every entity; returns -1 when no ISubjectPrepareDataLimitStrategy is
     * registered.
     */
    private static int getSubjectPrepareDataLimitStrategyImpl() {
        ISubjectPrepareDataLimitStrategy subjectPrepareDataLimitStrategy =
                CustomStrategyRegistrar
                        .getStrategy(ISubjectPrepareDataLimitStrategy.class);
        if (subjectPrepareDataLimitStrategy == null) {
            return -1;
        }
        return subjectPrepareDataLimitStrategy.getDataLimit();
    }

    /**
     * 每个线程的进度信息
     */
    private static class ThreadProgressModel {
        /**
         * 进度模型
         */
        private ProgressModel progressModel;

        /**
         * 进度处理器
         */
        private ProgressProcessor progressProcessor;

        /**
         * 当前线程是否抽取完成
         */
        private boolean finished;

        /**
         * 获取progressModel属性
         *
         * @return 属性progressModel
         */
        public ProgressModel getProgressModel() {
            return progressModel;
        }

        /**
         * 设置progressModel属性
         *
         * @param progressModel 进度模型
         */
        public void setProgressModel(ProgressModel progressModel) {
            this.progressModel = progressModel;
        }

        /**
         * 获取progressProcessor属性
         *
         * @return 属性progressProcessor
         */
        public ProgressProcessor getProgressProcessor() {
            return progressProcessor;
        }

        /**
         * 设置progressProcessor属性
         *
         * @param progressProcessor 进度处理器
         */
        public void setProgressProcessor(ProgressProcessor progressProcessor) {
            this.progressProcessor = progressProcessor;
        }

        /**
         * 获取finished属性
         *
         * @return 属性finished
         */
        public boolean isFinished() {
            // Written and read only inside the modelQueue lock in finishOneEntity().
            return finished;
        }

        /**
         * 设置finished属性
         *
         * @param finished 是否抽取完成
         */
        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
