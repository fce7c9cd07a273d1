/*
 * Acquires an extraction lock shared by several callers and mirrors the holder's progress to
 * waiters. A caller that gets the lock at once clears the shared progress and data source caches
 * and proceeds. Others poll the lock in 1-second waits. On every fifth pass they copy the cached
 * progress into their own model and push it to their client. They stop waiting early once the
 * cached run has finished, and rethrow its recorded exception if it has one.
 */
package com.dornemex.abi.preparedata.task;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.preparedata.cache.ProgressModel;

public class ExtractDataLock {

    public static void lock(ILock lock, ProgressModel progressModel, String shareProgressCacheKey, String shareDatasourceCacheKey) throws AbstractException, InterruptedException {
        // Caches are cleared only on this immediate path; a lock gained later in the loop leaves
        // them as they are.
        if (lock.tryLock()) {
            //在加锁成功后第一件事情就是移除掉缓存， 然后才正式进入业务代码
            SessionUtil.remove(shareProgressCacheKey);
            SessionUtil.remove(shareDatasourceCacheKey);
            return;
        }
        int waitTimes = 0;
        while (!lock.tryLock(1 * 1000L)) {
            ProgressModel progressModelCache = SessionUtil.getCache(shareProgressCacheKey, ProgressModel.class);
            if (progressModelCache != null) {
                //判断执行状态，如果执行过程已经是失败，或者成功，那么不再等待，这里可能有异常需要抛出
                if (progressModelCache.isFinished()) {
                    AbstractException exception = progressModelCache.getException();
                    if (exception != null) {
                        throw exception;
                    }
                    // Leaves the loop without this thread holding the lock.
                    break;
                }
                //等待过程，进度同步
                if (progressModel.isNeedDealProgress() && waitTimes % 5 == 0) {
                    progressModelCache.copyProgressToModel(progressModel);
                    //进度推送，当前客户端
                    ServerChannelMessagePublisher.publishToCurrentClient(progressModel.getChannel(), progressModel.toJson());
                }
            }
            waitTimes += 1;
        }
        //判断结束的时候，如果错误不为空， 则抛出异常
        ProgressModel progressModelCache = SessionUtil.getCache(shareProgressCacheKey, ProgressModel.class);
        if (progressModelCache != null) {
            if (progressModelCache.isFinished()) {
                AbstractException exception = progressModelCache.getException();
                if (exception != null) {
                    throw exception;
                }
            }
        }
    }
}
