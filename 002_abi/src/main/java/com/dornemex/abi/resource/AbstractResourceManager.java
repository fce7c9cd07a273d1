/*
 * Gives resource handling a fixed user context plus two abstract hooks that subclasses supply: the
 * database executor and the per-user size limit.
 */
package com.dornemex.abi.resource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * 资源管理的运行环境：当前用户、资源记录所在的库与每个用户可占用的文件空间
 */
public abstract class AbstractResourceManager {

    /**
     * Final and set only in the constructor, so one manager always serves a single user context.
     */
    private final UserContext userContext;

    protected AbstractResourceManager(UserContext userContext) {
        this.userContext = userContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    /**
     * 资源记录（T_ABI_FILE_RESOURCE 等）所在库的执行器
     */
    public abstract IDBExecutor getDBExecutor();

    /**
     * 一个用户的文件可占用的总字节数；小于 1 表示不限
     */
    public abstract long getUserFileSizeLimit();
}
