/*
 * Runs one data preparation under a lock keyed by the request tag, so only one run per tag
 * executes at a time. Waiting callers keep retrying. A caller gives up without running once the
 * cached progress model shows a newer time stamp than its own. The run itself picks a handler for
 * the context's entry path and creates the data source. Errors are rethrown, and an error recorded
 * on the context is raised after the lock is released.
 */
package com.dornemex.abi.preparedata.task;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.PrepareDataHandlerFactory;
import com.dornemex.abi.preparedata.preparedatacontext.AbstractPrepareDataContext;

public class DataExtractTask {

    public static final String EXTRACT_DATA_LOCK_KEY = "extractData.";

    private AbstractPrepareDataContext prepareDataContext;
    //根据请求标识生成的，只有对同样的资源，才会互斥
    private String lockKey;
    private String progressModelCacheKey;

    public DataExtractTask(AbstractPrepareDataContext prepareDataContext) {
        this.prepareDataContext = prepareDataContext;
        String tag = prepareDataContext.getTag();
        // Slashes are stripped for the lock key only, e.g. tag "a/b" gives lock key
        // "extractData.ab". The progress cache key still uses the raw tag, and the tag must be
        // non-null.
        String safeTag = tag.replaceAll("\\/", "");
        this.lockKey = EXTRACT_DATA_LOCK_KEY + safeTag;
        this.progressModelCacheKey = ProgressModel.getCacheKey(tag);
    }

    /**
     * 锁上之后，首先应该判断当前的 预览请求，还是不是这次等待到请求
     *
     * @param lock 提取数据的锁
     * @return 是否拿到锁，已有更新的请求时返回null
     */
    private Boolean requireLock(ILock lock) throws LockRequireException, InterruptedException {
        //判断缓存，看缓存中的请求时间戳，是否大于本次请求的时间
        ProgressModel processModel = SessionUtil.getCache(progressModelCacheKey, ProgressModel.class);
        // E.g. this request at 100 and a cached model at 200 returns null, and call() ends without
        // running.
        if (processModel != null && processModel.getTimeStamp() > prepareDataContext.getTimeStamp()) {
            return null;
        }
        //每次只等待3秒
        return lock.tryLock(3 * 1000L);
    }

    /**
     * 推送进度的任务， 专属指定频道， 这里的返回值，只确定这次运行是被锁拒绝，还是正常执行了，返回进度模型，如果抛出异常，则是执行中出错
     */
    public ProgressModel call() throws AbstractException {
        ILock lock = LockFactory.createLock(lockKey);
        boolean isPreviewModel = false;
        boolean locked = false;
        ProgressModel progressModel = prepareDataContext.getProgressModel();
        try {
            // First attempt does not wait; only on failure does the loop below wait in 3-second
            // slices.
            Boolean isLock = lock.tryLock();
            while (!isLock) {
                //加不了锁，则判时间戳后继续等待
                isLock = requireLock(lock);
                if (isLock == null) {
                    // Returning here still runs finally, but locked is false so no unlock happens.
                    return progressModel;
                }
            }

            // Set only after the lock is held, so finally unlocks only what this call acquired.
            locked = true;
            //进行第一次进度推送
            if (progressModel.isNeedDealProgress()) {
                // Published once the lock is held and before the handler runs; later progress
                // comes from the handler's own callbacks.
                ServerChannelMessagePublisher.publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
            }

            AbstractPrepareDataHandler prepareDataHandler = PrepareDataHandlerFactory.newPrepareHandlerInstance(prepareDataContext.getFromType(), prepareDataContext);
            prepareDataHandler.createDataSource();
            //执行完成
            isPreviewModel = true;
        } catch (Exception e) {
            // AbstractException passes through unchanged; anything else, including
            // InterruptedException from waiting, is wrapped in PrepareDataException.
            if (e instanceof AbstractException) {
                throw (AbstractException) e;
            }
            throw new PrepareDataException(e);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
        // Checked only when the handler finished without throwing, and only after the lock has
        // been released.
        if (isPreviewModel) {
            throwErrorIfExist(prepareDataContext);
        }
        return progressModel;
    }

    private void throwErrorIfExist(AbstractPrepareDataContext prepareDataContext) throws AbstractException {
        AbstractException e = prepareDataContext.getException();
        if (e != null) {
            throw e;
        }
    }
}
