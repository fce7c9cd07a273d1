/*
 * Persists and reads resource rows in the T_ABI_RESOURCE table through an injected IDBExecutor,
 * which runs every statement and hands each result set to an anonymous ResultHandler. Writes
 * (save, update) first call checkNameExist so that a name stays unique within one subject and one
 * type, and throw SubjectResourceDuplicateNameException otherwise. Reads share one nine-column
 * select list and map rows through mapToPO (timestamps kept) or mapToVO (timestamps formatted as
 * strings). A joined query also pulls chart rows together with their referenced resource and
 * directory names.
 */
package com.dornemex.abi.resource.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.resource.dao.IResourceDao;
import com.dornemex.abi.resource.exception.SubjectResourceDuplicateNameException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.resource.model.SubjectChartVO;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 资源DAO操作层实现类。
 */
public class ResourceDaoImpl implements IResourceDao {

    /**
     * Set once by the constructor and used by every method; this class opens no connections
     * itself.
     */
    private IDBExecutor dbExecutor;

    /**
     * The executor is supplied by the caller, so transaction and connection handling follow
     * whatever that executor does.
     */
    public ResourceDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Returns the generated UUID so the caller can refer to the new row; the name check runs as a
     * separate query before the insert.
     */
    @Override
    public String saveResource(ResourcePO po) throws SubjectResourceDuplicateNameException, AbstractIntegratedException, SQLException {
        // 校验同一主题、同一类型下的资源名称是否重复
        if (checkNameExist(po.getSubjectId(), po.getType(), po.getName(), null)) {
            throw new SubjectResourceDuplicateNameException(); // 名称已存在，抛出重复异常
        }

        // 生成主键ID和当前时间
        String id = UUID.randomUUID().toString();
        Date now = new Date();

        // Array order must match the column order of the INSERT below, one value per placeholder.
        Object[] params = {
                id,
                po.getResourceDirectoryId() != null ? po.getResourceDirectoryId() : "", // 目录ID默认空字符串
                po.getType(),
                po.getName(),
                po.getSubjectId(),
                po.getCreatorId(),
                now, // 创建时间
                po.getModifierId(),
                now  // 修改时间（新增时创建时间=修改时间）
        };
        // Nine columns and nine placeholders; adding a column means changing both this list and
        // the params array.
        String sql = "INSERT INTO T_ABI_RESOURCE (FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, "
                + "FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        dbExecutor.execute(sql, params);
        return id;
    }

    /**
     * Partial update: only non-null fields of po are written, and null leaves the stored value as
     * it is.
     */
    @Override
    public void updateResource(ResourcePO po) throws SubjectResourceDuplicateNameException, AbstractIntegratedException, SQLException {
        // 名称去重：有名称修改时才校验（排除自身ID）
        if (po.getName() != null && checkNameExist(po.getSubjectId(), po.getType(), po.getName(), po.getId())) {
            throw new SubjectResourceDuplicateNameException();
        }

        // SQL and parameter list are built in step, so the Nth placeholder always binds the Nth
        // element of paramList.
        StringBuilder sql = new StringBuilder("UPDATE T_ABI_RESOURCE SET ");
        List<Object> paramList = new ArrayList<>();
        boolean hasBusinessField = false;

        // 业务字段变化判断：是否更新目录
        if (po.getResourceDirectoryId() != null) {
            // Each clause ends in ", ", which is closed off by the FMODIFIERID clause that is
            // always appended once any field was added.
            sql.append("FRESOURCEDIRECTORYID=?, ");
            paramList.add(po.getResourceDirectoryId());
            hasBusinessField = true;
        }
        // 业务字段变化判断：是否更新资源类型
        if (po.getType() != null) {
            sql.append("FTYPE=?, ");
            paramList.add(po.getType());
            hasBusinessField = true;
        }
        // 业务字段变化判断：是否更新名称
        if (po.getName() != null) {
            sql.append("FNAME=?, ");
            paramList.add(po.getName());
            hasBusinessField = true;
        }
        // 业务字段变化判断：是否更新主题域ID
        if (po.getSubjectId() != null) {
            sql.append("FSUBJECTID=?, ");
            paramList.add(po.getSubjectId());
            hasBusinessField = true;
        }

        // 无业务字段变化，不执行更新
        if (!hasBusinessField) {
            // Returning here also skips the modifier and modified-time update, so a call with only
            // ids set changes nothing.
            return;
        }

        // 拼接通用更新字段
        sql.append("FMODIFIERID=?, FMODIFIEDTIME=? ");
        paramList.add(po.getModifierId());
        paramList.add(new Date());

        // 拼接where
        sql.append("WHERE FID=?");
        // Final parameter order: changed fields, modifier, current time, then the id for WHERE;
        // e.g. only a name set gives [name, modifierId, now, id].
        paramList.add(po.getId());

        // 执行更新
        dbExecutor.execute(sql.toString(), paramList.toArray());
    }

    /**
     * Returns null when no row has this id.
     */
    @Override
    public ResourcePO getById(String id) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE FID=?";
        return dbExecutor.query(sql, new Object[]{id}, new ResultHandler<ResourcePO>() {
            @Override
            public ResourcePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) { // 取第一条匹配数据
                    return mapToPO(rs);
                }
                return null; // 无匹配数据返回null
            }
        });
    }

    /**
     * Newest first, by creation time; an unknown subject yields an empty list, not null.
     */
    @Override
    public List<ResourceVO> listBySubjectId(String subjectId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE FSUBJECTID=? ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[]{subjectId}, new ResultHandler<List<ResourceVO>>() {
            @Override
            public List<ResourceVO> handle(ResultSet rs) throws SQLException {
                List<ResourceVO> list = new ArrayList<>();
                while (rs.next()) { // 封装所有匹配数据
                    list.add(mapToVO(rs));
                }
                return list;
            }
        });
    }

    /**
     * Same shape as listBySubjectId but filtered on the directory column; rows saved without a
     * directory hold the empty string there.
     */
    @Override
    public List<ResourceVO> listByDirectoryId(String resourceDirectoryId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE FRESOURCEDIRECTORYID=? ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[]{resourceDirectoryId}, new ResultHandler<List<ResourceVO>>() {
            @Override
            public List<ResourceVO> handle(ResultSet rs) throws SQLException {
                List<ResourceVO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToVO(rs));
                }
                return list;
            }
        });
    }

    /**
     * The enum is bound by its code, so resourceType must not be null or getCode() throws before
     * any query runs.
     */
    @Override
    public List<ResourceVO> listBySubjectIdAndType(String subjectId, ResourceType resourceType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE=? ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[]{subjectId, resourceType.getCode()}, new ResultHandler<List<ResourceVO>>() {
            @Override
            public List<ResourceVO> handle(ResultSet rs) throws SQLException {
                List<ResourceVO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToVO(rs));
                }
                return list;
            }
        });
    }

    /**
     * Removes only the resource row; rows in other tables that point at this id are not touched
     * here.
     */
    @Override
    public void delete(String id) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_RESOURCE WHERE FID=?";
        dbExecutor.execute(sql, new Object[]{id});
    }

    /**
     * Unlike updateResource this always writes the directory, even when resourceDirectoryId is
     * null, and does no name check since name, subject and type are unchanged.
     */
    @Override
    public void moveResource(String id, String resourceDirectoryId, String modifierId) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE T_ABI_RESOURCE SET FRESOURCEDIRECTORYID=?, FMODIFIERID=?, FMODIFIEDTIME=? WHERE FID=?";
        Object[] params = {
                resourceDirectoryId,
                modifierId,
                new Date(),
                id
        };
        dbExecutor.execute(sql, params);
    }

    /**
     * Reports true as soon as one matching row exists; the handler reads at most one row.
     */
    @Override
    public boolean checkNameExist(String subjectId, String resourceType, String resourceName, String excludeId) throws AbstractIntegratedException, SQLException {
        // With no excludeId (saveResource passes null) any row with the same subject, type and
        // name counts as a duplicate.
        if (StringUtils.isEmpty(excludeId)) {
            String sql = "SELECT FID FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=?";
            return dbExecutor.query(sql, new Object[]{subjectId, resourceType, resourceName}, new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    return rs.next(); // 有数据则名称重复
                }
            });
        } else {
            // With an excludeId the FID<>? clause drops that row, so renaming a resource to its
            // current name is allowed.
            String sql = "SELECT FID FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=? AND FID<>?";
            return dbExecutor.query(sql, new Object[]{subjectId, resourceType, resourceName, excludeId}, new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    return rs.next();
                }
            });
        }
    }

    /**
     * True if the subject has any resource of type code '0' or '1'.
     */
    @Override
    public boolean hasDataTypeResource(String subjectId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE IN ('0','1')";
        return dbExecutor.query(sql, new Object[]{subjectId}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next(); // 有数据则存在数据类型资源
            }
        });
    }

    /**
     * Narrower than hasDataTypeResource: only type code '0' is matched.
     */
    @Override
    public boolean hasDataSourceResource(String subjectId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE='0'";
        return dbExecutor.query(sql, new Object[]{subjectId}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next(); // 有数据则存在数据源资源
            }
        });
    }

    /**
     * Returns one row per chart (type '2') of the subject, with the name of a referenced resource
     * and of its directory when they exist.
     */
    @Override
    public List<SubjectChartVO> listChartsWithDataSource(String subjectId) throws AbstractIntegratedException, SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CHART.FID AS RESOURCEID, CHART.FNAME AS RESOURCENAME, ");
        sql.append("CHART.FRESOURCEDIRECTORYID AS RESOURCEDIRECTORYID, ");
        sql.append("CHART.FCREATETIME AS CHARTCREATETIME, ");
        sql.append("DS.FNAME AS DATASOURCENAME, ");
        sql.append("DIR.FNAME AS RESOURCEDIRECTORYNAME, ");
        sql.append("DIR.FCREATETIME AS DIRCREATETIME ");
        sql.append("FROM T_ABI_RESOURCE CHART ");
        // All joins are LEFT, so a chart with no reference, a reference to a resource outside
        // types '0'/'1', or a missing directory still appears, with null names; a chart with
        // several type-'0' references appears once per reference.
        sql.append("LEFT JOIN T_ABI_REFERENCE REF ");
        sql.append("  ON REF.FSOURCEID = CHART.FID ");
        sql.append("  AND REF.FSOURCETYPE = '0' ");
        sql.append("LEFT JOIN T_ABI_RESOURCE DS ");
        sql.append("  ON DS.FID = REF.FREFTOID ");
        sql.append("  AND DS.FTYPE IN ('0', '1') ");
        sql.append("LEFT JOIN T_ABI_RESOURCE_DIRECTORY DIR ");
        sql.append("  ON DIR.FID = CHART.FRESOURCEDIRECTORYID ");
        sql.append("WHERE CHART.FSUBJECTID = ? ");
        sql.append("  AND CHART.FTYPE = '2'");

        // There is no ORDER BY, so list order is whatever the database returns.
        return dbExecutor.query(sql.toString(), new Object[]{subjectId}, new ResultHandler<List<SubjectChartVO>>() {
            @Override
            public List<SubjectChartVO> handle(ResultSet rs) throws SQLException {
                List<SubjectChartVO> list = new ArrayList<>();
                while (rs.next()) {
                    SubjectChartVO vo = new SubjectChartVO();
                    vo.setResourceId(rs.getString("RESOURCEID"));
                    vo.setResourceName(rs.getString("RESOURCENAME"));
                    vo.setDataSourceName(rs.getString("DATASOURCENAME"));
                    vo.setResourceDirectoryId(rs.getString("RESOURCEDIRECTORYID"));
                    vo.setResourceDirectoryName(rs.getString("RESOURCEDIRECTORYNAME"));
                    vo.setCreateTime(rs.getTimestamp("CHARTCREATETIME"));
                    vo.setDirectoryCreateTime(rs.getTimestamp("DIRCREATETIME"));
                    list.add(vo);
                }
                return list;
            }
        });
    }

    /**
     * Null or empty input returns a new empty list without touching the database.
     */
    @Override
    public List<ResourcePO> listByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }

        // The IN condition is built for exactly ids.size() values and bound with ids in list
        // order.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(ids.size());
        String inCondition = builder.build("FID");

        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE " + inCondition;
        // Rows come back in database order, not the order of ids; ids with no row are simply
        // absent.
        return dbExecutor.query(sql, ids.toArray(), new ResultHandler<List<ResourcePO>>() {
            @Override
            public List<ResourcePO> handle(ResultSet rs) throws SQLException {
                List<ResourcePO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToPO(rs));
                }
                return list;
            }
        });
    }

    /**
     * If several rows match, only the first returned by the database is mapped; none gives null.
     */
    @Override
    public ResourcePO findBySubjectAndTypeAndName(String subjectId, String resourceType, String name) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRESOURCEDIRECTORYID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, "
                + "FMODIFIERID, FMODIFIEDTIME FROM T_ABI_RESOURCE WHERE FSUBJECTID=? AND FTYPE=? AND FNAME=?";
        return dbExecutor.query(sql, new Object[]{subjectId, resourceType, name}, new ResultHandler<ResourcePO>() {
            @Override
            public ResourcePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapToPO(rs);
                }
                return null;
            }
        });
    }

    // ========== 私有映射方法：数据库字段 → 实体字段 ==========
    /**
     * 将数据库ResultSet映射为ResourcePO
     */
    private ResourcePO mapToPO(ResultSet rs) throws SQLException {
        // Column names read here must appear in the select list of each caller; a missing one
        // makes getString or getTimestamp throw SQLException.
        ResourcePO po = new ResourcePO();
        po.setId(rs.getString("FID"));
        po.setResourceDirectoryId(rs.getString("FRESOURCEDIRECTORYID"));
        po.setType(rs.getString("FTYPE"));
        po.setName(rs.getString("FNAME"));
        po.setSubjectId(rs.getString("FSUBJECTID"));
        po.setCreatorId(rs.getString("FCREATORID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        po.setModifierId(rs.getString("FMODIFIERID"));
        po.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return po;
    }

    /**
     * 将数据库ResultSet映射为ResourceVO
     */
    private ResourceVO mapToVO(ResultSet rs) throws SQLException {
        // Same columns as mapToPO, but type and name go to differently named VO fields and times
        // become strings.
        ResourceVO vo = new ResourceVO();
        vo.setId(rs.getString("FID"));
        vo.setResourceDirectoryId(rs.getString("FRESOURCEDIRECTORYID"));
        vo.setResourceType(rs.getString("FTYPE")); // FTYPE→资源类型
        vo.setResourceName(rs.getString("FNAME"));
        vo.setSubjectId(rs.getString("FSUBJECTID"));
        vo.setCreatorId(rs.getString("FCREATORID"));
        vo.setModifierId(rs.getString("FMODIFIERID"));

        // 时间格式转换：Timestamp → String
        Timestamp createTime = rs.getTimestamp("FCREATETIME");
        // A null timestamp leaves the VO time unset instead of formatting it.
        if (createTime != null) {
            vo.setCreateTime(DateUtils.DateTimeToString(createTime)); // 日期转字符串
        }
        Timestamp modifiedTime = rs.getTimestamp("FMODIFIEDTIME");
        if (modifiedTime != null) {
            vo.setModifiedTime(DateUtils.DateTimeToString(modifiedTime));
        }

        return vo;
    }

}
