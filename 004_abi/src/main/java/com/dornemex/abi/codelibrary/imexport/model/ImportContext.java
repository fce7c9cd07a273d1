/*
 * Bundles what one import run shares: the user context and database executor, both fixed at
 * construction, and a map of archive entry files keyed by string. The map is created on demand.
 */
package com.dornemex.abi.codelibrary.imexport.model;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    /**
     *  当前用户上下文
     */
    private final UserContext userContext;

    /**
     * 数据库执行器
     */
    private final IDBExecutor dbExecutor;

    /**
     * 压缩包内文件缓存
     */
    private Map<String, IFileVisitor> entryFileCache;

    public ImportContext(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public IDBExecutor getDbExecutor() {
        return dbExecutor;
    }

    public Map<String, IFileVisitor> getEntryFileCache() {
        // Created on first access, and again after the setter stores null, so the getter never
        // returns null.
        if (this.entryFileCache == null) {
            this.entryFileCache = new HashMap<>(8);
        }
        return this.entryFileCache;
    }

    public void setEntryFileCache(Map<String, IFileVisitor> entryFileCache) {
        this.entryFileCache = entryFileCache;
    }
}
