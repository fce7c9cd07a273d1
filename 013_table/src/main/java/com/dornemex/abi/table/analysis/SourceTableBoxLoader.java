package com.dornemex.abi.table.analysis;

import com.dornemex.abi.data.model.designtime.SourceTableBox;

/**
 * SourceTableBox加载接口
 * 根据表标识加载对应的源表数据集
 */
public interface SourceTableBoxLoader {
    /**
     * 根据表标识加载源表数据集
     *
     * @param tableId    表标识
     * @param entityName 实体名称
     * @return SourceTableBox实例
     */
    SourceTableBox load(String tableId, String entityName);
}
