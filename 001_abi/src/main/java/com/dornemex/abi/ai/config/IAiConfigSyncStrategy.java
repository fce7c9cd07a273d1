/*
 * Declares the strategy for syncing dataset and table structures into a vector store, removing a
 * table's vector data, and building a dataset's structure profile as a map.
 */
package com.dornemex.abi.ai.config;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.util.Map;

/**
 * AI助手配置同步接口，用于管理数据集与向量库中表数据的同步。
 */
public interface IAiConfigSyncStrategy extends ICustomStrategy {

    /**
     * The default id is the interface's fully qualified name, so every implementation that does
     * not override it reports the same id.
     */
    @Override
    default String getId() {
        return IAiConfigSyncStrategy.class.getName();
    }

    /**
     * 同步数据集下的表数据结构到向量库。
     */
    void syncSubject(String subjectId);

    /**
     * 同步表数据结构到向量库。
     */
    void syncTable(String subjectId, String tableId);

    /**
     * 清理向量库中的表数据结构。
     */
    void deleteVectorData(String subjectId, String tableId);

    /**
     * 查询数据集结构信息
     */
    Map<String, Object> buildDataProfile(IDBExecutor db, UserContext currentUser, String subjectId);
}
