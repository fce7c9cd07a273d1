/*
 * Shared end-of-work callback. finishAll records the exception, which may be null, and marks the
 * progress model finished with it. When the model needs progress handling, its JSON goes to the
 * current client's channel. A second cached progress model, if set, is also finished and stored
 * with SessionUtil.setCache. getException returns the recorded exception, or null before
 * finishAll.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.preparedata.cache.ProgressModel;

/**
 * 通用的回调
 */
public abstract class CommonCallBackFunction implements ICommonCallbackFunction {

    /**
     * 进度包装类
     */
    protected ProgressModel progressModel;

    /**
     * Null unless a subclass or package code assigns it; when set, finishAll also finishes it and
     * saves it to the session cache.
     */
    protected ProgressModel progressModelCache;

    protected AbstractException e;

    public CommonCallBackFunction(ProgressModel progressModel){
        this.progressModel = progressModel;
    }

    @Override
    public AbstractException getException() {
        return this.e;
    }

    @Override
    public void finishAll(AbstractException e) {
        this.e = e;
        progressModel.finish(e);
        //发送消息
        if(progressModel.isNeedDealProgress()){
            ServerChannelMessagePublisher.publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
        }
        if(progressModelCache != null){
            progressModelCache.finish(e);
            SessionUtil.setCache(progressModelCache);
        }
    }
}
