/*
 * Builds the resource manager used for a user. The local implementation finds its database
 * executor through the registered ICustomDBStrategy. It reads the size limit from a system
 * property on every call, so a changed property takes effect without a new manager.
 */
package com.dornemex.abi.resource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.filesystem.manager.localimpl.LocalFile;

/**
 * 创建资源管理器
 */
public class ResourceManagerFactory {

    /**
     * Private, so only the static factory method is used.
     */
    private ResourceManagerFactory() {
    }

    /**
     * Returns a new manager on every call, and nothing is cached or shared between users.
     */
    public static AbstractResourceManager createResourceManager(UserContext userContext) {
        return new LocalResourceManager(userContext);
    }

    /**
     * 本机部署：资源记录在注册的资源库中，用户空间上限取设置 abi.file.size.limit（字节，未设或小于 1 为不限）
     */
    private static class LocalResourceManager extends AbstractResourceManager {

        LocalResourceManager(UserContext userContext) {
            super(userContext);
        }

        @Override
        public IDBExecutor getDBExecutor() {
            // The strategy is looked up on each call. If none is registered, the method returns
            // null instead of throwing, and callers must handle that null.
            ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
            return dbStrategy == null ? null : dbStrategy.getDBExecutor();
        }

        @Override
        public long getUserFileSizeLimit() {
            String limit = System.getProperty(LocalFile.FILE_SIZE_LIMIT_PROPERTY);
            if (limit == null || limit.trim().isEmpty()) {
                // Zero falls under the base rule that a value below 1 means no limit.
                return 0;
            }
            // The value is trimmed, so " 1024 " gives 1024. A value such as "10MB" throws
            // NumberFormatException, and "-1" parses to -1, which also means no limit.
            return Long.parseLong(limit.trim());
        }
    }
}
