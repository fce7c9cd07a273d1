/*
 * Delayed task that releases shared join file entries. For each key it takes a global lock,
 * decrements the entry's share count, and either removes the entry at zero or writes it back with
 * the lower count. Keys whose lock could not be taken stay in the set, and the task schedules
 * itself again to retry them.
 */
package com.dornemex.abi.datasource.join.cache;

import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.thread.DelayedRunnable;
import com.dornemex.abi.common.thread.GlobalScheduledExecutor;
import com.dornemex.abi.util.LogUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 暂存join文件清理器
 */
public class SharedJoinFileCacheCleaner implements DelayedRunnable {

  /**
   * A private copy, so the caller's set is left unchanged while keys are removed during retries.
   */
  private Set<String> clearedJoinFileKey = new HashSet<>();

  public SharedJoinFileCacheCleaner(Set<String> clearedJoinFileKey) {
    this.clearedJoinFileKey.addAll(clearedJoinFileKey);
  }

  @Override
  public void run() {

    // Nothing left to release, so no rescheduling either.
    if(clearedJoinFileKey.size() == 0) {
      return;
    }

    // 全局缓存
    IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();

    for(Iterator<String> iterator = clearedJoinFileKey.iterator(); iterator.hasNext();) {
      String joinFileKey = iterator.next();

      // 获取全局锁
      ILock lock = LockFactory.createGlobalLock(joinFileKey);
      try {
        // tryLock does not wait; a busy key is skipped and kept for the next run.
        boolean succeed = lock.tryLock();
        if (succeed) {
          // 缓存读取
          SharedJoinFile sharedJoinFile =  globalSession.getCache(joinFileKey, SharedJoinFile.class);
          // An entry already gone from the cache is treated like a count of zero and its key is
          // removed. Example: count 1 becomes 0, the entry is removed and the file name logged.
          if(null != sharedJoinFile) {
            sharedJoinFile.decreaseCount();
          }

          // 说明此join file无人使用了，可以删除了
          if(sharedJoinFile == null || sharedJoinFile.getSharedCount() == 0) {
            // 清理缓存
            globalSession.remove(joinFileKey);
            if(sharedJoinFile != null) {
              LogUtil.info(
                  "remove shared join file cache info:" + sharedJoinFile.getJoinFileName());
            }
            // 因为已经是0，把joinFileKey从集合中删除
            iterator.remove();
            continue;

          } else {
            // 说明还有其他人还在使用，不能删除
            globalSession.setCache(sharedJoinFile);
            // 把joinFileKey从集合中删除
            iterator.remove();
            // The lowered count must be written back, since the decrement only changed the local
            // copy read from the cache.
            continue;
          }

        } else {
          // 获取不到锁，留到下次再处理
          continue;
        }

      } catch (InterruptedException e) {
        // 发生中断，停止执行
        break;

      } catch (LockRequireException e) {
        // The key is not removed here, so it is tried again on the next scheduled run.
        LogUtil.error("", e);

      } finally {
        lock.unlock();
      }
    }

    // Keys still present, whether from lock contention, a lock error or an interrupt, are retried
    // after getDelayTime.
    if (clearedJoinFileKey.size() > 0) {
      // 重新添加一个，避免偶尔删除失败的数据
      GlobalScheduledExecutor.schedule(this);
    }
  }

  @Override
  public long getDelayTime() {
    // 10秒
    return 10000;
  }
}
