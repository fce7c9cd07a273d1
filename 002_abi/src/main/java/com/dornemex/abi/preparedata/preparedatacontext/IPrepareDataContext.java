/*
 * Read-only contract for an extraction context. It gives the request tag, progress model, user, DB
 * executor, transaction manager, schedule engine and current error, plus three run flags. Only the
 * tag has a setter here; implementations expose the other setters themselves.
 */
package com.dornemex.abi.preparedata.preparedatacontext;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.schedule.IScheduleEngine;

public interface IPrepareDataContext {

    /**
     * Request identifier; DataExtractTask derives both its lock key and its progress cache key
     * from it.
     */
    String getTag();

    /**
     * 设置请求的标识，同一标识同一时间只允许执行一个提取数据， 要用锁
     *
     * @param tag 请求标识
     */
    void setTag(String tag);

    /**
     * 进度模型，提前生成，后续可直接根据这里的tag 知道是哪里的上下文
     */
    ProgressModel getProgressModel();

    /**
     * 执行提取数据的用户
     */
    UserContext getUserContext();

    /**
     * 返回的 DB发命令操作
     */
    IDBExecutor getDBExecutor();

    /**
     * 获取管理事务
     */
    ITransactionManagement getTransManagement();

    /**
     * 获取调度容器
     */
    IScheduleEngine getScheduleEngine();

    /**
     * 返回当前执行的错误
     */
    AbstractException getException();

    /**
     * 是否由计划任务启动
     */
    boolean isStartBySchedule();

    /**
     * 是否需要推送进度
     */
    boolean isDealProgresss();

    /**
     * 第一次请求是否走的缓存
     */
    boolean isFirstFromCache();
}
