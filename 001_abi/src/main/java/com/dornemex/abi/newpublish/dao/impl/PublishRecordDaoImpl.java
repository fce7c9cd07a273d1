/*
 * Reads and writes rows of the t_abi_publish_record table through an injected IDBExecutor. Write
 * statements go to execute, and read statements go to query together with a ResultHandler that
 * turns the ResultSet into a count, a flag, an id, one record or a list. Each method builds its
 * SQL text and a parameter array whose order must match the placeholders from left to right.
 * Filtered counting and listing share appendWhereClause, and they join t_abi_publish only when a
 * source id or source type filter is set, which switches every record column to the r. prefix.
 * Both record handlers map rows through mapRow, so each select list feeding them must carry the
 * thirteen columns it reads.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishRecordDao;
import com.dornemex.abi.newpublish.model.PublishRecordPO;
import com.dornemex.abi.newpublish.model.PublishRecordQuery;
import com.dornemex.abi.newpublish.model.PublishRecordVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 发布记录 DAO 实现类
 */
public class PublishRecordDaoImpl implements IPublishRecordDao {

    /**
     * Column list for queries on the table without an alias; it must name every column mapRow
     * reads, because mapRow fetches them by label.
     */
    private static final String RECORD_ALL_FIELDS = "FID, FPUBLISHID, FNAME, FTARGETTYPE, FDIRECTORYID, FIMAGEPATH, "
            + "FDESCRIPTION, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME, FTYPE";

    /**
     * Same columns qualified with r., used once t_abi_publish is joined as p, since both tables
     * have an FID column (see the join condition) and an unqualified FID would be ambiguous.
     */
    private static final String RECORD_ALL_FIELDS_WITH_ALIAS = "r.FID, r.FPUBLISHID, r.FNAME, r.FTARGETTYPE, "
            + "r.FDIRECTORYID, r.FIMAGEPATH, r.FDESCRIPTION, r.FSPACEID, r.FCREATORID, r.FMODIFIERID, "
            + "r.FCREATETIME, r.FMODIFIEDTIME, r.FTYPE";

    /**
     * Single executor for every statement here: execute runs writes, and query hands the ResultSet
     * to a ResultHandler whose return value becomes the method's result.
     */
    private final IDBExecutor dbExecutor;

    public PublishRecordDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void insert(PublishRecordPO po) throws AbstractIntegratedException, SQLException {
        // One timestamp is taken before building params, so when both times are missing the create
        // and modified times come out equal.
        Date now = new Date();
        // Values are positional: their order must match the column list in the INSERT below,
        // thirteen values for thirteen placeholders.
        Object[] params = new Object[]{
                po.getId(),
                po.getPublishId(),
                po.getName(),
                po.getTargetType(),
                po.getDirectoryId(),
                po.getImagePath(),
                po.getDescription(),
                po.getSpaceId(),
                po.getCreatorId(),
                po.getModifierId(),
                po.getCreateTime() != null ? po.getCreateTime() : now,
                po.getModifiedTime() != null ? po.getModifiedTime() : now,
                po.getType()
        };

        String sql = "INSERT INTO t_abi_publish_record"
                + " (FID"
                + ", FPUBLISHID"
                + ", FNAME"
                + ", FTARGETTYPE"
                + ", FDIRECTORYID"
                + ", FIMAGEPATH"
                + ", FDESCRIPTION"
                + ", FSPACEID"
                + ", FCREATORID"
                + ", FMODIFIERID"
                + ", FCREATETIME"
                + ", FMODIFIEDTIME"
                + ", FTYPE"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        dbExecutor.execute(sql, params);
    }

    @Override
    public void updateInfo(String id, String name, String directoryId, String description, String modifierId, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // Order follows the placeholders: the five SET values first, then id and spaceId for the
        // WHERE clause; a record whose space differs from spaceId is left unchanged.
        Object[] params = new Object[]{
                name,
                directoryId,
                description,
                modifierId,
                new Date(),
                id,
                spaceId
        };

        String sql = "UPDATE t_abi_publish_record"
                + " SET FNAME = ?"
                + ", FDIRECTORYID = ?"
                + ", FDESCRIPTION = ?"
                + ", FMODIFIERID = ?"
                + ", FMODIFIEDTIME = ?"
                + " WHERE FID = ?"
                + " AND FSPACEID = ?";

        dbExecutor.execute(sql, params);
    }

    @Override
    public void updateModifierAndTimeByPublishId(String publishId, String modifierId) throws AbstractIntegratedException, SQLException {
        // Touches every record of the given publish, with no space filter, and stamps them all
        // with the current time.
        Object[] params = new Object[]{
                modifierId,
                new Date(),
                publishId
        };

        String sql = "UPDATE t_abi_publish_record"
                + " SET FMODIFIERID = ?"
                + ", FMODIFIEDTIME = ?"
                + " WHERE FPUBLISHID = ?";

        dbExecutor.execute(sql, params);
    }

    @Override
    public void batchUpdateImage(List<String> ids, String imagePath, String modifierId) throws AbstractIntegratedException, SQLException {
        // Null or empty input returns before anything is built, so no statement with an empty id
        // condition is sent.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // The builder is sized by the id count and produces the FID condition text; the ids
        // themselves are bound afterwards.
        InSqlConditionBuilder inBuilder = new InSqlConditionBuilder(ids.size());

        String sql = "UPDATE t_abi_publish_record"
                + " SET FIMAGEPATH = ?"
                + ", FMODIFIERID = ?"
                + ", FMODIFIEDTIME = ?"
                + " WHERE " + inBuilder.build("FID");

        // The three SET values come first and the ids after them, matching placeholder order; for
        // example two ids give five parameters: imagePath, modifierId, now, id1, id2.
        List<Object> paramList = new ArrayList<Object>(3 + ids.size());
        paramList.add(imagePath);
        paramList.add(modifierId);
        paramList.add(new Date());
        paramList.addAll(ids);

        dbExecutor.execute(sql, paramList.toArray());
    }

    @Override
    public void delete(String id, String spaceId) throws AbstractIntegratedException, SQLException {
        // Scoped by space as well as id, so a matching id in another space is not deleted.
        String sql = "DELETE FROM t_abi_publish_record"
                + " WHERE FID = ?"
                + " AND FSPACEID = ?";

        dbExecutor.execute(sql, new Object[]{id, spaceId});
    }

    @Override
    public PublishRecordVO findById(String id, String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT " + RECORD_ALL_FIELDS
                + " FROM t_abi_publish_record"
                + " WHERE FID = ?"
                + " AND FSPACEID = ?";

        // SingleRecordHandler returns null when no row matches the id within that space.
        return dbExecutor.query(sql, new Object[]{id, spaceId}, new SingleRecordHandler());
    }

    @Override
    public int countByPublishId(String publishId, String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT COUNT(1) FROM t_abi_publish_record"
                + " WHERE FPUBLISHID = ?"
                + " AND FSPACEID = ?";

        // CountHandler yields zero if the result set has no row.
        return dbExecutor.query(sql, new Object[]{publishId, spaceId}, new CountHandler());
    }

    @Override
    public boolean checkNameExists(String spaceId, String targetType, String directoryId, String name, String excludeId)
            throws AbstractIntegratedException, SQLException {
        // Counts same-named records in the same space, target type and directory while skipping
        // the record whose id is excludeId, so a rename can be checked against every record except
        // the one being renamed.
        String sql = "SELECT COUNT(1) FROM t_abi_publish_record"
                + " WHERE FSPACEID = ?"
                + " AND FTARGETTYPE = ?"
                + " AND FDIRECTORYID = ?"
                + " AND FNAME = ?"
                + " AND FID != ?";

        // A null bound to FID != ? would make the comparison unknown for every row, so nothing
        // would ever be counted; a non-null value keeps the other records countable.
        if (excludeId == null) excludeId = "";

        return dbExecutor.query(sql, new Object[]{spaceId, targetType, directoryId, name, excludeId},
                new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet resultSet) throws SQLException {
                        // True only if a row came back and its count is positive.
                        return resultSet.next() && resultSet.getInt(1) > 0;
                    }
                });
    }

    @Override
    public List<PublishRecordVO> findByIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // Returns a fresh empty list rather than sending a query with no ids.
        if (recordIds == null || recordIds.isEmpty()) {
            return new ArrayList<PublishRecordVO>();
        }

        InSqlConditionBuilder inBuilder = new InSqlConditionBuilder(recordIds.size());

        String sql = "SELECT " + RECORD_ALL_FIELDS
                + " FROM t_abi_publish_record"
                + " WHERE " + inBuilder.build("FID");

        // The ids are the only parameters, bound in list order to the condition built above.
        return dbExecutor.query(sql, recordIds.toArray(), new ListRecordHandler());
    }

    @Override
    public void batchDelete(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // Null or empty input is a no-op.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }

        InSqlConditionBuilder inBuilder = new InSqlConditionBuilder(recordIds.size());

        String sql = "DELETE FROM t_abi_publish_record"
                + " WHERE " + inBuilder.build("FID");

        dbExecutor.execute(sql, recordIds.toArray());
    }

    @Override
    public List<String> findIdsBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID"
                + " FROM t_abi_publish_record"
                + " WHERE FSPACEID = ?";

        return dbExecutor.query(sql, new Object[]{spaceId}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws SQLException {
                // Collects every FID of the space in result order; an empty list when the space
                // has none.
                List<String> ids = new ArrayList<String>();
                while (resultSet.next()) {
                    ids.add(resultSet.getString(1));
                }
                return ids;
            }
        });
    }

    @Override
    public int count(PublishRecordQuery query) throws AbstractIntegratedException, SQLException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM ");
        List<Object> params = new ArrayList<Object>();
        // The join is needed only for the source filters, which compare p.FSOURCEID and
        // p.FSOURCETYPE; find applies the same test, so both build the same FROM and WHERE for one
        // query object.
        boolean needJoin = query.getSourceId() != null || query.getSourceType() != null;

        // 表名和别名
        if (needJoin) {
            sql.append("t_abi_publish_record").append(" r");
            sql.append(" INNER JOIN ").append("t_abi_publish").append(" p");
            sql.append(" ON r.FPUBLISHID = p.FID");
        } else {
            sql.append("t_abi_publish_record");
        }

        // 构建 WHERE 条件
        appendWhereClause(sql, params, query, needJoin);

        // appendWhereClause filled params in placeholder order, so the list is passed as is.
        return dbExecutor.query(sql.toString(), params.toArray(), new CountHandler());
    }

    @Override
    public List<PublishRecordVO> find(PublishRecordQuery query) throws AbstractIntegratedException, SQLException {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        boolean needJoin = query.getSourceId() != null || query.getSourceType() != null;

        // With the join, the qualified list is selected; mapRow still reads the columns by their
        // plain names.
        String fields = needJoin ? RECORD_ALL_FIELDS_WITH_ALIAS : RECORD_ALL_FIELDS;

        // 构建基础 SELECT
        if (query.getPageSize() > 0) {
            // A positive page size puts TOP size,offset right after SELECT, with both numbers
            // written into the text rather than bound; a page size of zero or less selects every
            // matching row. Example: pageSize 20 and offset 40 give "SELECT TOP 20,40 ".
            sql.append("SELECT TOP ").append(query.getPageSize()).append(",").append(query.getOffset());
            sql.append(" ");
        } else {
            sql.append("SELECT ");
        }
        sql.append(fields);
        sql.append(" FROM ");

        // 表名和别名
        if (needJoin) {
            sql.append("t_abi_publish_record").append(" r");
            sql.append(" INNER JOIN ").append("t_abi_publish").append(" p");
            sql.append(" ON r.FPUBLISHID = p.FID");
        } else {
            sql.append("t_abi_publish_record");
        }

        // 构建 WHERE 条件
        appendWhereClause(sql, params, query, needJoin);

        // 构建 ORDER BY 子句
        String sortField = validateSortField(query.getSortField());
        // Only "ASC" in any letter case gives ascending; null or any other text gives DESC.
        String sortOrder = "ASC".equalsIgnoreCase(query.getSortOrder()) ? "ASC" : "DESC";
        // The sort column is prefixed with r. when joined, matching the qualified select list.
        if (needJoin) {
            sql.append(" ORDER BY r.").append(sortField);
        } else {
            sql.append(" ORDER BY ").append(sortField);
        }
        sql.append(" ").append(sortOrder);

        return dbExecutor.query(sql.toString(), params.toArray(), new ListRecordHandler());
    }

    @Override
    public String queryPublishIdByRecordId(String recordId) throws SQLException, AbstractIntegratedException {
        String sql = "SELECT FPUBLISHID"
                + " FROM t_abi_publish_record"
                + " WHERE FID = ?";

        return dbExecutor.query(sql, new Object[]{recordId}, new ResultHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws SQLException {
                // Returns the first row's FPUBLISHID, or null when no record has this id.
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return null;
            }
        });
    }

    @Override
    public PublishRecordVO findByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        // Unlike findById, this lookup is not limited to a space.
        String sql = "SELECT " + RECORD_ALL_FIELDS
                + " FROM t_abi_publish_record"
                + " WHERE FID = ?";

        return dbExecutor.query(sql, new Object[]{recordId}, new SingleRecordHandler());
    }

    @Override
    public List<PublishRecordVO> findAccessibleDataPortalRecords(String userId,
                                                                  Set<String> roleIds,
                                                                  Set<String> spaceIds)
            throws AbstractIntegratedException, SQLException {
        // Parameters are added in the order of the placeholders they fill: the creator check, the
        // personal share check, then role values and space values when present.
        List<Object> paramList = new ArrayList<Object>();

        // 1. 作者是我 (CreatorId = userId)
        paramList.add(userId);

        // 2. 个人分享：PermType = 0 AND ViewerId = userId
        paramList.add(userId);

        // 3. 角色分享：PermType = 1 AND ViewerId IN (roleIds)
        String roleCondition = "";
        // Skipped for a null or empty set; otherwise the condition text and the role ids are added
        // together, so the placeholder and parameter counts stay equal.
        if (roleIds != null && !roleIds.isEmpty()) {
            InSqlConditionBuilder roleInBuilder = new InSqlConditionBuilder(roleIds.size());
            roleCondition = " OR (perm.FTYPE = '1' AND " + roleInBuilder.build("perm.FVIEWERID") + ")";
            paramList.addAll(roleIds);
        }

        // 4. 空间权限：SpaceId IN (spaceIds)
        String spaceCondition = "";
        // Same for spaces: a record in any listed space qualifies. Example: two roles and one
        // space give five parameters: userId, userId, role1, role2, space1.
        if (spaceIds != null && !spaceIds.isEmpty()) {
            InSqlConditionBuilder spaceInBuilder = new InSqlConditionBuilder(spaceIds.size());
            spaceCondition = " OR " + spaceInBuilder.build("r.FSPACEID");
            paramList.addAll(spaceIds);
        }

        // The two %s slots take only the built condition text or empty strings, while all values
        // go through placeholders. The LEFT JOIN yields one row per permission row, or one row
        // with nulls when there is none, and DISTINCT collapses repeats so a record matched by
        // several permissions appears once; only target type '0' records are returned, newest
        // created first.
        String sql = String.format(
                "SELECT DISTINCT r.FID, r.FPUBLISHID, r.FNAME, r.FTARGETTYPE, r.FDIRECTORYID, " +
                        "r.FIMAGEPATH, r.FDESCRIPTION, r.FSPACEID, r.FCREATORID, r.FMODIFIERID, " +
                        "r.FCREATETIME, r.FMODIFIEDTIME, r.FTYPE " +
                        "FROM t_abi_publish_record r " +
                        "LEFT JOIN t_abi_publish_perm perm " +
                        "ON r.FID = perm.FRECORDID " +
                        "WHERE r.FTARGETTYPE = '0' " +
                        "AND (" +
                        "r.FCREATORID = ? " +
                        "OR (perm.FTYPE = '0' AND perm.FVIEWERID = ?)" +
                        "%s%s" +
                        ") ORDER BY r.FCREATETIME DESC",
                roleCondition, spaceCondition
        );

        return dbExecutor.query(sql, paramList.toArray(), new ListRecordHandler());
    }

    /**
     * 构建 WHERE 子句
     *
     * @param sql      SQL 构建器
     * @param params   参数列表
     * @param query    查询对象
     * @param needJoin 是否需要表连接（决定是否使用别名前缀）
     */
    private void appendWhereClause(StringBuilder sql, List<Object> params,
                                   PublishRecordQuery query, boolean needJoin) {
        // Record columns get the r. prefix only when joined; the p. source filters are only added
        // when their fields are set, which is exactly when the callers compute needJoin as true.
        String prefix = needJoin ? "r." : "";

        // The constant true condition lets every filter start with AND, whether or not any filter
        // is present.
        sql.append(" WHERE 1=1");

        // 发布ID
        if (query.getPublishId() != null) {
            // Each filter is used only when its value is non-null, and its parameter is added
            // right after its text, so params stays in placeholder order.
            sql.append(" AND ").append(prefix).append("FPUBLISHID").append(" = ?");
            params.add(query.getPublishId());
        }

        // 源ID（需要JOIN发布表）
        if (query.getSourceId() != null) {
            sql.append(" AND ").append("p").append(".").append("FSOURCEID").append(" = ?");
            params.add(query.getSourceId());
        }

        // 源类型（需要JOIN发布表）
        if (query.getSourceType() != null) {
            sql.append(" AND ").append("p").append(".").append("FSOURCETYPE").append(" = ?");
            params.add(query.getSourceType());
        }

        // 空间ID
        if (query.getSpaceId() != null) {
            // String filters here are only null-checked, so an empty string still adds an equality
            // condition.
            sql.append(" AND ").append(prefix).append("FSPACEID").append(" = ?");
            params.add(query.getSpaceId());
        }

        // 目标类型
        if (query.getTargetType() != null) {
            sql.append(" AND ").append(prefix).append("FTARGETTYPE").append(" = ?");
            params.add(query.getTargetType());
        }

        // 目录ID
        if (query.getDirectoryId() != null) {
            sql.append(" AND ").append(prefix).append("FDIRECTORYID").append(" = ?");
            params.add(query.getDirectoryId());
        }

        // 模糊搜索
        if (query.getSearchText() != null && !query.getSearchText().isEmpty()) {
            // Empty search text is skipped like null; otherwise the text is wrapped in % on both
            // sides for a contains match, e.g. "sales" becomes "%sales%".
            sql.append(" AND ").append(prefix).append("FNAME").append(" LIKE ?");
            params.add("%" + query.getSearchText() + "%");
        }

        // 记录类型
        if (query.getType() != null) {
            sql.append(" AND ").append(prefix).append("FTYPE").append(" = ?");
            params.add(query.getType());
        }
    }

    /**
     * 校验排序字段（防止 SQL 注入）
     *
     * @param sortField 排序字段
     * @return 安全的排序字段名
     */
    private static String validateSortField(String sortField) {
        // Maps the requested field to one of three fixed column names, ignoring case; e.g. "fname"
        // returns "FNAME", while null or any other value falls back to FCREATETIME, so only these
        // names reach ORDER BY.
        if ("FNAME".equalsIgnoreCase(sortField)) {
            return "FNAME";
        }
        if ("FMODIFIEDTIME".equalsIgnoreCase(sortField)) {
            return "FMODIFIEDTIME";
        }
        return "FCREATETIME";
    }

    /**
     * Reads the first column of the first row as an int, giving zero when there is no row.
     */
    private static class CountHandler implements ResultHandler<Integer> {
        @Override
        public Integer handle(ResultSet resultSet) throws SQLException {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        }
    }

    /**
     * Maps only the first row; any further rows are ignored, and null means no match.
     */
    private static class SingleRecordHandler implements ResultHandler<PublishRecordVO> {
        @Override
        public PublishRecordVO handle(ResultSet resultSet) throws SQLException {
            if (resultSet.next()) {
                return mapRow(resultSet);
            }
            return null;
        }
    }

    /**
     * Maps every row in result order; no rows gives an empty list.
     */
    private static class ListRecordHandler implements ResultHandler<List<PublishRecordVO>> {
        @Override
        public List<PublishRecordVO> handle(ResultSet resultSet) throws SQLException {
            List<PublishRecordVO> list = new ArrayList<PublishRecordVO>();
            while (resultSet.next()) {
                list.add(mapRow(resultSet));
            }
            return list;
        }
    }

    /**
     * Reads columns by label, so every select feeding it must include all thirteen; times come
     * back as Timestamp values, a Date subclass, and SQL NULL columns give null fields.
     */
    static PublishRecordVO mapRow(ResultSet rs) throws SQLException {
        PublishRecordVO vo = new PublishRecordVO();
        vo.setId(rs.getString("FID"));
        vo.setPublishId(rs.getString("FPUBLISHID"));
        vo.setName(rs.getString("FNAME"));
        vo.setTargetType(rs.getString("FTARGETTYPE"));
        vo.setDirectoryId(rs.getString("FDIRECTORYID"));
        vo.setImagePath(rs.getString("FIMAGEPATH"));
        vo.setDescription(rs.getString("FDESCRIPTION"));
        vo.setSpaceId(rs.getString("FSPACEID"));
        vo.setCreatorId(rs.getString("FCREATORID"));
        vo.setModifierId(rs.getString("FMODIFIERID"));
        vo.setCreateTime(rs.getTimestamp("FCREATETIME"));
        vo.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        vo.setType(rs.getString("FTYPE"));
        return vo;
    }
}
