package com.dornemex.abi.workbench.reference;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.StatisticsInfo;
import com.dornemex.abi.workbench.model.VersionedModelBook;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Operations on one workbench reference. RefHandlerCreator supplies instances by reference type.
 * Stored schemas exist as version 0 and version 1.
 */
public interface IRefHandler {
    /**
     * 新话模型反查各个特有信息
     *
     * @param refToId
     * @return
     * @throws AbstractException
     * @throws SQLException
     */
    ReferenceMap createReferenceMapWithSchemaId(String refToId) throws AbstractException, SQLException;

    /**
     * 获取统计信息
     *
     * @param referenceMap
     * @return
     * @throws AbstractException
     */
    StatisticsInfo getStatisticsInfo(ReferenceMap referenceMap) throws AbstractException;

    /**
     * 补充菜单引用扩展信息
     *
     * @param workbenchId
     * @param refMap
     * @throws AbstractException
     * @throws SQLException
     */
    void fillRefExt(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException;

    /**
     * 获取工作台数据源
     *
     * @param workbenchId
     * @param referenceMap
     * @return
     * @throws SQLException
     * @throws AbstractException
     */
    List<WorkbenchDataSource> getDataSource(String workbenchId, ReferenceMap referenceMap) throws SQLException, AbstractException;

    /**
     * 创建引用
     *
     * @param params
     * @return
     * @throws AbstractException
     * @throws SQLException
     */
    Map<String, Object> createReference(Map<String, String> params) throws AbstractException, SQLException;

    /**
     * 保存引用
     *
     * @param workbenchId
     * @param refMap
     * @throws AbstractException
     * @throws SQLException
     */
    void saveOrUpdateReference(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException;

    /**
     * 删除指标引用
     *
     * @param workbenchId
     * @param refMap
     * @throws AbstractException
     * @throws SQLException
     */
    void deleteReference(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException;

    /**
     * 加载模型
     *
     * @param workbenchId
     * @param refMap
     * @return
     * @throws AbstractException
     * @throws SQLException
     */
    VersionedModelBook loadSchema(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException;

    /**
     * Stores the model as version 1, replacing that version's content and outer references while
     * keeping version 0.
     */
    void saveSchema(String workbenchId, ReferenceMap refMap, ModelBook modelBook) throws SQLException, AbstractException;

    /**
     * Drops version 1 and its outer references, so loading falls back to version 0 or the source
     * system.
     */
    void resetSchema(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException;

    /**
     * Stores the model as version 0, replacing that version's content.
     */
    void saveGPTGenerateSchema(String workbenchId, ReferenceMap referenceMap, ModelBook modelBook) throws SQLException, AbstractException;
}
