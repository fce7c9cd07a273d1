/*
 * Runs one database-to-static-file conversion for a single entity as a Callable, returning TRUE
 * even when the conversion fails inside the locked section. It installs the caller's user context
 * on the running thread and builds a handling domain over the executor and transaction supplied by
 * the registered DB strategy. It then holds a lock keyed by the entity's file URL and name while
 * it creates or deletes the file.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.manage.handler.convertQSHandler.domain.ConvertQSHandleDomain;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertQSEntityInfo;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertStateEnum;
import com.dornemex.abi.util.LogUtil;

import java.util.concurrent.Callable;

/**
 * 数据库转静态文件
 */
public class ConvertQSFileTask implements Callable<Boolean> {

    private ConvertQSEntityInfo convertQSEntityInfo;

    private UserContext userContext;

    public ConvertQSFileTask(ConvertQSEntityInfo convertQSEntityInfo, UserContext userContext) {
        this.convertQSEntityInfo = convertQSEntityInfo;
        this.userContext = userContext;
    }

    @Override
    public Boolean call() {

        // A null entity counts as done, without touching the user context, the strategy or the
        // lock.
        if (convertQSEntityInfo == null) {
            return Boolean.TRUE;
        }

        //设置UserContext
        UserContext.setCurrent(userContext);

        // 获取数据库连接池
        ICustomDBStrategy customDbService = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        TXDBExecutor tXdbExecutor= customDbService.getTXAndDBExecutor();

        //获得生成静态文件的处理类
        ConvertQSHandleDomain convertQSHandleDomain = new ConvertQSHandleDomain(tXdbExecutor.getDBExecutor(), tXdbExecutor.getTx(), userContext);

        //创建粒度为实体的锁
        String entityUniqueCacheKey = convertQSHandleDomain.createEntityUniqueCacheKey(convertQSEntityInfo.getFileUrl(), convertQSEntityInfo.getEntityName());
        // Tasks with the same file URL and entity name build the same key, so their create and
        // delete calls run one at a time instead of interleaving.
        ILock lock = LockFactory.createLock(entityUniqueCacheKey);

        try {

            lock.lock();

            ConvertStateEnum convertState = convertQSEntityInfo.getConvertState();

            // States other than ADD and DELETE fall through with no action; a null state makes the
            // switch throw, and the catch below logs that.
            switch (convertState) {
                case ADD:
                    convertQSHandleDomain.createQSFile(convertQSEntityInfo);
                    break;
                case DELETE:
                    convertQSHandleDomain.deleteQSFile(convertQSEntityInfo);
                    break;
            }

        } catch (Exception e) {
            LogUtil.error("convert qs file task execute error", e);
        } finally {
            lock.unlock();
        }

        return Boolean.TRUE;
    }
}
