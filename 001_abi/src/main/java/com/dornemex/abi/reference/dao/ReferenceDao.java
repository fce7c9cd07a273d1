/*
 * Reads and writes reference rows through an injected SQL executor, using statements from
 * ReferenceSqlContent. Each row points from a source, given by id and type, to a target held
 * either as a refToId or as a fullPath. The update methods move rows between these two forms; a
 * single space in FREFTOID marks the path form. Queries return empty lists, an empty map or null
 * when nothing matches.
 */
package com.dornemex.abi.reference.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 引用关系表DAO类
 */
public class ReferenceDao {

    private IDBExecutor dbExecutor;

    public ReferenceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 批量插入引用关系记录
     * 
     * @param poList 引用关系记录列表
     */
    public void batchInsert(List<ReferencePO> poList) throws AbstractIntegratedException, SQLException {
        // A null or empty list returns at once, so no empty batch reaches the executor.
        if (poList == null || poList.isEmpty()) {
            return;
        }

        List<Object[]> paramsList = new ArrayList<>(poList.size());
        for (ReferencePO po : poList) {
            // Rows without an id get a fresh UUID written back into the PO, so callers can read
            // the generated key afterwards.
            String id = po.getId();
            if (StringUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                po.setId(id);
            }
            // The order must match INSERT_REFERENCE's columns: id, refToId, fullPath, refType,
            // subId, sourceId, sourceType. A null subId is stored as a single space, so mapped
            // rows can return " " instead of null.
            paramsList.add(new Object[]{
                    id,
                    po.getRefToId(),
                    po.getFullPath(),
                    po.getRefType(),
                    po.getSubId() == null ? " " : po.getSubId(),
                    po.getSourceId(),// 来源ID，用于追溯引用关系的来源
                    po.getSourceType()// 来源类型
            });
        }
        dbExecutor.executeBatch(ReferenceSqlContent.INSERT_REFERENCE, paramsList);
    }

    /**
     * 根据来源ID和来源类型删除引用关系记录
     * 
     * @param sourceId 来源ID
     * @param sourceType 来源类型
     */
    public void deleteBySourceIdAndSourceType(String sourceId, String sourceType) throws AbstractIntegratedException, SQLException {
        // Deletes only the rows that match both source id and source type; rows with the same id
        // but another source type remain.
        dbExecutor.execute(ReferenceSqlContent.DELETE_REFERENCE_BY_SOURCEID_AND_SOURCETYPE, new Object[]{sourceId, sourceType});
    }

    /**
     * 根据来源ID和引用类型查询引用关系记录
     * 
     * @param sourceId 来源ID
     * @param refType 引用类型
     * @return 引用关系记录列表
     */
    public List<ReferencePO> queryBySourceIdAndRefType(String sourceId, String refType) throws AbstractIntegratedException, SQLException {
        // Filters on refType, not sourceType. Rows are mapped in result order, and an empty list
        // means no match.
        return dbExecutor.query(ReferenceSqlContent.SELECT_REFERENCE_BY_SOURCEID_AND_REFTYPE, new Object[]{sourceId, refType}, new ResultHandler<List<ReferencePO>>() {
            @Override
            public List<ReferencePO> handle(ResultSet rs) throws SQLException {
                List<ReferencePO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapResultSetToPO(rs));
                }
                return list;
            }
        });
    }

    /**
     * 根据来源ID和来源类型查询引用关系记录
     * 
     * @param sourceId 来源ID
     * @param sourceType 来源类型
     * @return 引用关系记录列表
     */
    public List<ReferencePO> queryBySourceIdAndSourceType(String sourceId, String sourceType) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(ReferenceSqlContent.SELECT_REFERENCE_BY_SOURCEID_AND_SOURCETYPE, new Object[]{sourceId, sourceType}, new ResultHandler<List<ReferencePO>>() {
            @Override
            public List<ReferencePO> handle(ResultSet rs) throws SQLException {
                List<ReferencePO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapResultSetToPO(rs));
                }
                return list;
            }
        });
    }

    /**
     * 将ResultSet映射为ReferencePO对象
     * 
     * @param rs 查询结果集
     * @return ReferencePO对象
     */
    private ReferencePO mapResultSetToPO(ResultSet rs) throws SQLException {
        // These column names must match the select lists in ReferenceSqlContent.
        ReferencePO po = new ReferencePO();
        po.setId(rs.getString("FID"));
        po.setRefToId(rs.getString("FREFTOID"));
        po.setFullPath(rs.getString("FFULLPATH"));
        po.setRefType(rs.getString("FREFTYPE"));
        po.setSubId(rs.getString("FSUBID"));
        po.setSourceId(rs.getString("FSOURCEID"));
        po.setSourceType(rs.getString("FSOURCETYPE"));
        return po;
    }

    /**
     * 根据ID查询引用关系记录
     * 
     * @param id 主键ID
     * @return 引用关系记录，如果不存在则返回null
     */
    public ReferencePO findById(String id) throws AbstractIntegratedException, SQLException {
        // Only the first row is mapped; if there is no row, the result is null.
        return dbExecutor.query(ReferenceSqlContent.SELECT_REFERENCE_BY_ID, new Object[]{id}, new ResultHandler<ReferencePO>() {
            @Override
            public ReferencePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapResultSetToPO(rs);
                }
                return null;
            }
        });
    }

    /**
     * 更新引用关系类型，将refToId转为fullPath存储
     *
     * @param fullPath       新的全路径
     * @param refToId        原始引用表ID
     * @param refType        引用类型值
     */
    public void updateRefToIdToFullPath(String fullPath, String refToId, String refType) throws AbstractIntegratedException, SQLException {
        // Every row with this refToId and refType gets the new fullPath, and its FREFTOID becomes
        // a single space, which the reverse updates below require in order to match.
        dbExecutor.execute(ReferenceSqlContent.UPDATE_REFTOID_TO_FULLPATH, new Object[]{fullPath, refToId, refType});
    }

    /**
     * 更新引用关系类型，将fullPath转为refToId存储
     *
     * @param refToId 新的原始引用表ID
     * @param fullPath 旧的全路径
     * @param refType 引用类型
     */
    public void updateFullPathToRefToId(String refToId, String fullPath, String refType) throws AbstractIntegratedException, SQLException {
        // Only rows whose FREFTOID is a single space and whose FFULLPATH equals the argument are
        // changed, and their FFULLPATH is set to NULL.
        dbExecutor.execute(ReferenceSqlContent.UPDATE_FULLPATH_TO_REFTOID, new Object[]{refToId, fullPath, refType});
    }

    /**
     * 更新引用关系类型，将以指定前缀开头的fullPath转为refToId存储
     *
     * @param refToId 新的原始引用表ID
     * @param hashPrefix 旧的全路径前缀
     * @param refType 引用类型
     */
    public void updateFullPathPrefixToRefToId(String refToId, String hashPrefix, String refType) throws AbstractIntegratedException, SQLException {
        // Appending % turns the path into a prefix LIKE. For example, "ab" matches "ab", "ab/x"
        // and "abc".
        dbExecutor.execute(ReferenceSqlContent.UPDATE_FULLPATH_PREFIX_TO_REFTOID, new Object[]{refToId, hashPrefix + "%", refType});
    }

    /**
     * 更新引用关系类型，将以"_"+来源名称结尾的fullPath转为refToId存储
     *
     * @param refToId 新的原始引用表ID
     * @param sourceName 来源名称，即最后一节
     * @param refType 引用类型
     */
    public void updateFullPathNameSuffixToRefToId(String refToId, String sourceName, String refType) throws AbstractIntegratedException, SQLException {
        // The pattern '%name' only narrows the candidates, and the SUBSTRING check then requires
        // the path to end with "_name". After refType and the pattern, the four suffix values fill
        // the length check, the start offset, the length and the compared value. For example,
        // "sales" gives "_sales", which has length 6. The path "a_b_sales" has length 9, so it is
        // read from 9-6+1=4 and matches. The path "a_bsales" passes the LIKE, but its last six
        // characters are "bsales".
        String likePattern = "%" + sourceName;
        String suffix = "_" + sourceName;
        dbExecutor.execute(ReferenceSqlContent.UPDATE_FULLPATH_NAME_SUFFIX_TO_REFTOID, new Object[]{refToId, refType, likePattern, suffix, suffix, suffix, suffix});
    }

    /**
     * 根据refToId查找对应的sourceId列表
     *
     * @param refToId 原始引用表ID
     * @return sourceId列表
     */
    public List<String> querySourceIdsByRefToId(String refToId) throws SQLException, AbstractIntegratedException {
        // The TABLE refType is bound first because the SQL tests FREFTYPE before FREFTOID.
        // Duplicate source ids are kept.
        return dbExecutor.query(ReferenceSqlContent.QUERY_SOURCEIDS_BY_REFTOID, new Object[]{ReferenceTypeEnum.TABLE.name(), refToId}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString("FSOURCEID"));
                }
                return list;
            }
        });
    }

    /**
     * 根据refToId和refType查询sourceId列表
     * 通用查询方法，支持不同的refType
     *
     * @param refToId 原始引用表ID
     * @param refType 引用类型
     * @return sourceId列表
     */
    public List<String> querySourceIdsByRefToIdAndRefType(String refToId, String refType) throws SQLException, AbstractIntegratedException {
        // Here refToId is bound before refType, because this SQL tests FREFTOID first.
        return dbExecutor.query(ReferenceSqlContent.QUERY_SOURCEIDS_BY_REFTOID_AND_REFTYPE, new Object[]{refToId, refType}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString("FSOURCEID"));
                }
                return list;
            }
        });
    }

    /**
     * 根据sourceId查询表source
     * @param chartIds 图表ID列表
     * @return 图表ID和表source的映射
     * @throws SQLException SQL异常
     * @throws AbstractIntegratedException 自定义异常
     */
    public Map<String, String> queryTableIdByChartResourceId(List<String> chartIds) throws SQLException, AbstractIntegratedException {
        // An empty id list returns an empty map without querying, so no IN clause is built with
        // zero values.
        if (CollectionUtils.isEmpty(chartIds)) {
            return new HashMap<>();
        }
        final String sql = ReferenceSqlContent.QUERY_TABLEID_BY_CHARTRESOURCEID;
        List<Object> params = new ArrayList<>(10);
        // The TABLE refType fills FREFTYPE=?, and then one parameter per chart id fills the IN
        // list, which is sized by chartIds.size().
        params.add(ReferenceTypeEnum.TABLE.name());
        StringBuilder sqlSb = new StringBuilder(sql);
        sqlSb.append(SqlUtil.appendInCondition(" ", chartIds.size()));
        params.addAll(chartIds);
        // The map is keyed by source id. If a chart has several TABLE rows, the last row read
        // wins, and charts with no such row are absent.
        return dbExecutor.query(sqlSb.toString(), params.toArray(), rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                String sourceId = rs.getString("FSOURCEID");
                String refToId = rs.getString("FREFTOID");
                map.put(sourceId, refToId);
            }
            return map;
        });
    }
}
