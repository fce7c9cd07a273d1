/*
 * Reads and writes reference records that link a source resource to a referenced object, either by
 * refToId or by full path. Every call goes through one ReferenceDao that is built on first use
 * from the executor given to the constructor. Some reads convert persistence objects to view
 * objects and others return them as they are. The switch methods pass refType.name(), so the
 * stored type string is the enum constant's name. getSameSourceResourceIds chains two DAO queries:
 * first chart to table id, then table id to every source that refers to it.
 */
package com.dornemex.abi.reference.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.dao.ReferenceDao;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.reference.model.ReferenceVO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 表格引用领域类
 *
 */
public class ReferenceDomain {

    /**
     * Executor received at construction; it is only handed on to the DAO.
     */
    private IDBExecutor dbExecutor;
    /**
     * Stays null until getDao first runs, then holds the one DAO this instance uses.
     */
    private ReferenceDao dao;

    public ReferenceDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Builds the DAO on the first call and returns the same instance afterwards, so all operations
     * share the same executor.
     */
    private ReferenceDao getDao() {
        if (dao == null) {
            dao = new ReferenceDao(dbExecutor);
        }
        return dao;
    }

    /**
     * 批量插入引用
     */
    public void batchInsert(List<ReferencePO> poList) throws AbstractIntegratedException, SQLException {
        getDao().batchInsert(poList);
    }

    /**
     * 根据ID查询引用
     */
    public ReferenceVO findById(String id) throws AbstractIntegratedException, SQLException {
        ReferencePO po = getDao().findById(id);
        // A missing row gives the caller null rather than an exception.
        if (po == null) {
            return null;
        }
        return po.toVO();
    }

    /**
     * 删除源记录的所有引用
     */
    public void deleteBySourceIdAndSourceType(String sourceId, String sourceType) throws AbstractIntegratedException, SQLException {
        getDao().deleteBySourceIdAndSourceType(sourceId, sourceType);
    }

    /**
     * 根据源资源ID和引用类型查询引用列表
     */
    public List<ReferenceVO> queryBySourceIdAndRefType(String sourceId, String refType) throws AbstractIntegratedException, SQLException {
        List<ReferencePO> poList = getDao().queryBySourceIdAndRefType(sourceId, refType);
        // Sized to the DAO result and filled in the same order, so an empty DAO result gives an
        // empty list.
        List<ReferenceVO> voList = new ArrayList<>(poList.size());
        for (ReferencePO po : poList) {
            voList.add(po.toVO());
        }
        return voList;
    }

    /**
     * Unlike queryBySourceIdAndRefType, this returns the persistence objects without converting
     * them to view objects.
     */
    public List<ReferencePO> queryBySourceIdAndSourceType(String sourceId, String sourceType) throws AbstractIntegratedException, SQLException {
        return getDao().queryBySourceIdAndSourceType(sourceId, sourceType);
    }

    /**
     * 将引用从refToId切换为全路径
     *
     * @param fullPath 全路径
     * @param refToId  被引用对象id
     * @param refType  引用类型
     */
    public void switchRefToIdToFullPath(String fullPath, String refToId, ReferenceTypeEnum refType) throws AbstractIntegratedException, SQLException {
        // name() is called before the DAO is reached, so a null refType throws
        // NullPointerException and nothing is updated.
        getDao().updateRefToIdToFullPath(fullPath, refToId, refType.name());
    }

    /**
     * 将引用从全路径切换为refToId
     *
     * @param refToId  被引用对象id
     * @param fullPath 全路径
     * @param refType  引用类型
     */
    public void switchFullPathToRefToId(String refToId, String fullPath, ReferenceTypeEnum refType) throws AbstractIntegratedException, SQLException {
        getDao().updateFullPathToRefToId(refToId, fullPath, refType.name());
    }

    /**
     * 将全路径以指定前缀开头的引用切换为refToId
     *
     * @param refToId    目标id
     * @param hashPrefix 全路径前缀
     * @param refType    引用类型
     */
    public void switchFullPathPrefixToRefToId(String refToId, String hashPrefix, ReferenceTypeEnum refType) throws AbstractIntegratedException, SQLException {
        getDao().updateFullPathPrefixToRefToId(refToId, hashPrefix, refType.name());
    }

    /**
     * 将全路径以指定名称结尾的引用切换为refToId
     *
     * @param refToId    目标id
     * @param sourceName 全路径末尾的名称
     * @param refType    引用类型
     */
    public void switchFullPathNameSuffixToRefToId(String refToId, String sourceName, ReferenceTypeEnum refType) throws AbstractIntegratedException, SQLException {
        getDao().updateFullPathNameSuffixToRefToId(refToId, sourceName, refType.name());
    }

    /**
     * The returned map is keyed by chart resource id, with the table id as the value;
     * getSameSourceResourceIds relies on this.
     */
    public Map<String, String> queryTableIdByChartResourceId(List<String> chartIds) throws SQLException, AbstractIntegratedException {
        return getDao().queryTableIdByChartResourceId(chartIds);
    }

    public List<String> querySourceIdsByRefToIdAndRefType(String refToId, String refType) throws SQLException, AbstractIntegratedException {
        return getDao().querySourceIdsByRefToIdAndRefType(refToId, refType);
    }

    /**
     * 查找与指定图表资源引用同一表格的所有资源ID列表
     *
     * @param chartResourceId 图表资源ID
     * @return 引用同一表格的资源ID列表,未找到引用表格时返回空列表
     */
    public List<String> getSameSourceResourceIds(String chartResourceId) throws SQLException, AbstractIntegratedException {
        // The lookup uses a one-element list, so the map has at most that chart's entry and is
        // read back with the same id.
        Map<String, String> tableIdMap = getDao().queryTableIdByChartResourceId(Collections.singletonList(chartResourceId));
        String tableId = tableIdMap.get(chartResourceId);
        // A null, empty or whitespace-only table id, such as " ", counts as no table and gives a
        // new empty list. Otherwise every source referring to the table is returned, whatever its
        // reference type.
        if (tableId != null && !tableId.trim().isEmpty()) {
            return getDao().querySourceIdsByRefToId(tableId);
        }
        return new ArrayList<>();
    }

}
