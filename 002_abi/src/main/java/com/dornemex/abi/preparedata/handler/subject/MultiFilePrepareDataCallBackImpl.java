/*
 * Reports progress for one user's multi-entity extraction. Each change is written to the progress
 * model and pushed to the client channel when the model asks for progress handling. When a share
 * tag exists, the change is also mirrored into a shadow copy kept in the session cache. start()
 * must run first, because it builds the row listener that startOneEntity() attaches to each new
 * ProgressProcessor. finishOneEntity() then relies on the processor created by the latest
 * startOneEntity(). progressModel and progressModelCache are inherited and shared by all methods.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.handler.CommonCallBackFunction;
import com.dornemex.abi.preparedata.strategy.ISubjectPrepareDataLimitStrategy;

/**
 * 1.接收工作进度
 * 2.完成抽取
 */
public class MultiFilePrepareDataCallBackImpl extends CommonCallBackFunction
        implements IMultiFileCallbackFunction {

    /**
     * Processor of the entity currently being extracted; it is replaced on each startOneEntity().
     */
    private ProgressProcessor progressProcessor;
    private DealtRowsChangedLisenterImpl dealtRowsChangedLisenter;

    /**
     * 构造函数
     */
    public MultiFilePrepareDataCallBackImpl(ProgressModel progressModel) {
        super(progressModel);
    }

    /**
     * 工作进度情况
     */
    private class DealtRowsChangedLisenterImpl implements ProgressProcessor.IDealtRowsChangedLisenter {
        /**
         * Called by the ProgressProcessor with row counts. The same two values go to the live
         * model, then the client channel, then the cached shadow model.
         */
        public void fireDataChanged(long dealRows, long totalRows) {
            progressModel.setDealRows(dealRows);
            progressModel.setTotalRows(totalRows);
            if (progressModel.isNeedDealProgress()) {
                ServerChannelMessagePublisher
                        .publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
            }
            if (progressModelCache != null) {
                progressModelCache.setDealRows(dealRows);
                progressModelCache.setTotalRows(totalRows);
                SessionUtil.setCache(progressModelCache);
            }
        }
    }

    @Override
    public void start() {
        this.dealtRowsChangedLisenter = new DealtRowsChangedLisenterImpl();
        // The shadow model is created only once, so calling start() again keeps the existing
        // cache. Without a share tag no shadow model exists, and every later method skips the
        // cache step.
        if (progressModelCache == null) {// 首次开始处理时创建影子模型
            if (progressModel.getShareTag() != null) {
                progressModelCache = progressModel.createShareModel();
                SessionUtil.setCache(progressModelCache);
            }
        }
    }

    @Override
    public ProgressProcessor startOneEntity() {

        // 更新总量
        dealtRowsChangedLisenter.fireDataChanged(0, -1);

        // The limit is looked up fresh for every entity and passed to the new processor as a long.
        long limit = getSubjectPrepareDataLimitStrategyImpl();
        progressProcessor = new ProgressProcessor(limit);
        progressProcessor.setDealtRowsChangedLisenter(dealtRowsChangedLisenter);
        return progressProcessor;
    }

    /**
     * 完成一个图表
     */
    @Override
    public void finishOneEntity() {
        // Lets the processor record the entity's rows as fully dealt before the entity count is
        // advanced and published.
        progressProcessor.dealtAllRows();
        progressModel.finishOneEntity();
        if (progressModel.isNeedDealProgress()) {
            ServerChannelMessagePublisher
                    .publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
        }
        if (progressModelCache != null) {
            progressModelCache.finishOneEntity();

            SessionUtil.setCache(progressModelCache);
        }
    }

    @Override
    public void setTotalEntity(int totalEntitySize) {
        // Like the other setters, this follows the same order: update the live model, publish if
        // progress handling is needed, then copy to the shadow model and re-store it.
        progressModel.setTotalEntity(totalEntitySize);
        if (progressModel.isNeedDealProgress()) {
            ServerChannelMessagePublisher
                    .publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
        }
        if (progressModelCache != null) {
            progressModelCache.setTotalEntity(totalEntitySize);
            SessionUtil.setCache(progressModelCache);
        }
    }

    @Override
    public void setMetaChanged(boolean metaChange) {
        progressModel.setMetaChanged(metaChange);
        if (progressModel.isNeedDealProgress()) {
            ServerChannelMessagePublisher
                    .publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
        }
        if (progressModelCache != null) {
            progressModelCache.setMetaChanged(metaChange);
            SessionUtil.setCache(progressModelCache);
        }
    }

    /**
     * 完成所有图的处理
     *
     * @param subMessage 提示信息
     * @param subCode 提示编码
     */
    @Override
    public void finishAll(String subMessage, int subCode) {
        // Ends the run with a message and code on both models, using the same publish-then-cache
        // sequence applied to the final state.
        progressModel.finish(subMessage, subCode);
        if (progressModel.isNeedDealProgress()) {
            ServerChannelMessagePublisher
                    .publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
        }
        if (progressModelCache != null) {
            progressModelCache.finish(subMessage, subCode);
            SessionUtil.setCache(progressModelCache);
        }
    }

    /**
     * Queried on every startOneEntity() call rather than cached. Returns -1 when no
     * ISubjectPrepareDataLimitStrategy is registered.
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
}
