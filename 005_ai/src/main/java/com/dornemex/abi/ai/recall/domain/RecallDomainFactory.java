/*
 * Picks a RecallDomain implementation from the data source type, with the channel passed through
 * unchanged. A null type or a null channel each defaults to ABI, so callers may omit them.
 */
package com.dornemex.abi.ai.recall.domain;

import com.dornemex.abi.ai.recall.enums.ChannelType;
import com.dornemex.abi.ai.recall.enums.DataSourceType;
import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * 召回领域工厂
 * 根据数据源和渠道类型创建对应的领域实现
 */
public class RecallDomainFactory {

    private RecallDomainFactory() {
    }

    /**
     * 创建召回领域实现
     *
     * @param type      数据源类型
     * @param channel   渠道类型
     * @param dbExecutor 数据库执行器
     * @return 召回领域实现
     */
    public static RecallDomain create(DataSourceType type, ChannelType channel, IDBExecutor dbExecutor) {
        DataSourceType resolvedType = (type != null) ? type : DataSourceType.ABI;
        ChannelType resolvedChannel = (channel != null) ? channel : ChannelType.ABI;

        // DC gets the data cloud domain; every other type, ABI included, gets ABIRecallDomain.
        switch (resolvedType) {
            case DC:
                return new DataCloudRecallDomain(resolvedChannel, dbExecutor);
            case ABI:
            default:
                return new ABIRecallDomain(resolvedChannel, dbExecutor);
        }
    }
}
