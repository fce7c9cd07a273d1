package com.dornemex.abi.table.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.table.model.SourceTableSummaryVO;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 数据源表和物理表访问接口
 *
 */
public interface IDataTableDao {

    /**
     * 保存数据表
     *
     * @param resourceId 资源ID
     * @param tableID 表ID
     * @param tableType 表数据类型
     * @param data 数据内容
     */
    void saveDataTable(String resourceId, String tableID, String tableType, byte[] data)
            throws AbstractIntegratedException, SQLException;

    /**
     * 加载数据表内容流
     *
     * @param resourceId 资源ID
     * @return 数据流
     */
    InputStream loadDataTableStream(String resourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 resourceId + tableID 加载数据表内容流
     */
    InputStream loadDataTableStreamBySource(String resourceId, String tableID)
            throws AbstractIntegratedException, SQLException;

    /**
     * 删除数据表
     *
     * @param resourceId 资源ID
     */
    void deleteDataTable(String resourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 resourceId + tableID 删除数据表
     */
    void deleteDataTableBySource(String resourceId, String tableID)
            throws AbstractIntegratedException, SQLException;

    /**
     * 查询指定 tableType 下的所有表ID
     *
     * @param tableType 表数据类型
     * @return 表ID列表
     */
    List<String> findTableIdsByType(String tableType)
            throws AbstractIntegratedException, SQLException;

    /**
     * 保存数据源
     */
    void saveTableSource(String resourceId, String tableID, byte[] data)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 sourceId 加载数据源内容流
     */
    InputStream loadTableSourceStream(String sourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 sourceId 删除数据源
     */
    void deleteTableSourceBySourceId(String sourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 tableId 查询对应的 sourceId
     */
    String findTableSourceIdByTableId(String tableId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 统计除指定 tableId 外还有几个表关联同一个 sourceId
     * 
     * @param sourceId 数据源ID
     * @param excludeTableId 要排除在外的表 ID
     * @return 其余关联同一数据源的表数量
     */
    int countOtherTableIdsByTableSourceId(String sourceId, String excludeTableId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 sourceType 查询所有 sourceId 列表
     */
    List<String> findTableSourceIdsByType(String sourceType)
            throws AbstractIntegratedException, SQLException;

    /**
     * 判断数据源是否存在
     */
    boolean existsTableSource(String sourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 tableId 查询最新抽取时间
     */
    Date getLatestExtractTime(String tableId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 sourceId 列出该数据源下所有表摘要信息
     */
    List<SourceTableSummaryVO> listSourceTableSummary(String sourceId)
            throws AbstractIntegratedException, SQLException;

    /**
     * 根据 sourceId 列表批量加载数据源
     */
    Map<String, AbstractSource> batchLoadTableSources(List<String> sourceIds)
            throws AbstractIntegratedException, SQLException;

}
