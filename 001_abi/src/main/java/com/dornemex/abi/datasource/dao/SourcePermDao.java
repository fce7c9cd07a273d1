/*
 * Keeps the rules that grant access to a data source, stored in T_ABI_SOURCE_PERM_INFO. Each rule
 * links a source id (FSOURCEID) to a grantee id (FVIEWID), with FTYPE "0" for a user and "1" for a
 * role as bound in existsForUser. Rules are inserted singly or in batch, removed all at once per
 * source, and read back through mapRow. The two exists methods answer with a SQL count instead of
 * loading rows. SourceManageDao's access filter reads this same table by FSOURCEID and FVIEWID.
 */
package com.dornemex.abi.datasource.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.datasource.model.po.SourcePermPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据源权限规则 DAO
 */
public class SourcePermDao {
    private IDBExecutor dbExecutor;

    /**
     * Public so that other code can name the table. SourceManageDao writes the same table name
     * literally in its subqueries.
     */
    public static final String TABLE_NAME = "T_ABI_SOURCE_PERM_INFO";

    private static final String SELECT_COLUMNS = "FID, FSOURCEID, FTYPE, FVIEWID, FCREATORID, FCREATETIME";


    public SourcePermDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 插入单条权限规则
     */
    public void save(SourcePermPO po) throws Exception {
        // No id is generated here; the caller must set the id and create time on the PO before
        // saving.
        String sql = "INSERT INTO " + TABLE_NAME +
                " (" + SELECT_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
        dbExecutor.execute(sql, new Object[]{po.getId(), po.getSourceId(), po.getType(),
                po.getViewId(), po.getCreatorId(), po.getCreateTime()});
    }

    /**
     * 批量插入权限规则
     */
    public void saveBatch(List<SourcePermPO> poList) throws Exception {
        // A null or empty list returns before any SQL is built or sent.
        if (poList == null || poList.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO " + TABLE_NAME +
                " (" + SELECT_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
        List<Object[]> paramsList = new ArrayList<>(poList.size());
        for (SourcePermPO po : poList) {
            // Each row binds its values in the same order as SELECT_COLUMNS. The executor runs one
            // statement for the whole list.
            paramsList.add(new Object[]{po.getId(), po.getSourceId(), po.getType(),
                    po.getViewId(), po.getCreatorId(), po.getCreateTime()});
        }
        dbExecutor.executeBatch(sql, paramsList);
    }

    /**
     * 根据数据源ID删除所有权限规则
     */
    public void deleteBySourceId(String sourceId) throws Exception {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE FSOURCEID = ?";
        dbExecutor.execute(sql, new Object[]{sourceId});
    }

    /**
     * 根据数据源ID查询所有权限规则
     */
    public List<SourcePermPO> findBySourceId(String sourceId) throws Exception {
        String sql = "SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE FSOURCEID = ?";
        return dbExecutor.query(sql, new Object[]{sourceId}, new ResultHandler<List<SourcePermPO>>() {
            @Override
            public List<SourcePermPO> handle(ResultSet rs) throws SQLException {
                List<SourcePermPO> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
                return result;
            }
        });
    }

    /**
     * 根据数据源ID和授权主体类型查询权限规则
     */
    public List<SourcePermPO> findBySourceIdAndType(String sourceId, String type) throws Exception {
        String sql = "SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME +
                " WHERE FSOURCEID = ? AND FTYPE = ?";
        // The type is bound as a string, matching the "0"/"1" text that existsForUser compares
        // against.
        return dbExecutor.query(sql, new Object[]{sourceId, type}, new ResultHandler<List<SourcePermPO>>() {
            @Override
            public List<SourcePermPO> handle(ResultSet rs) throws SQLException {
                List<SourcePermPO> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
                return result;
            }
        });
    }

    /**
     * 判断数据源是否存在任意权限规则（SQL 计数）
     */
    public boolean existsAnyPerm(String sourceId) throws Exception {
        String sql = "SELECT COUNT(1) AS FCNT FROM " + TABLE_NAME + " WHERE FSOURCEID = ?";
        return dbExecutor.query(sql, new Object[]{sourceId}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // Any count of one or more means at least one rule exists, whatever its type
                    // or grantee.
                    return rs.getInt("FCNT") > 0;
                }
                return false;
            }
        });
    }

    /**
     * 判断指定用户是否有数据源权限（SQL 计数 + OR 条件）
     * FTYPE=0(用户) 直接匹配 FVIEWID=userId，FTYPE=1(角色) 匹配用户所属角色
     *
     * @param sourceId 数据源ID
     * @param userId   用户ID
     * @param roleIds  用户所属角色ID列表
     */
    public boolean existsForUser(String sourceId, String userId, List<String> roleIds) throws Exception {
        // The user condition and the optional role condition are ORed inside one parenthesised
        // group, so the FSOURCEID filter applies to both.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(1) AS FCNT FROM ").append(TABLE_NAME);
        sql.append(" WHERE FSOURCEID = ? AND (");

        List<Object> params = new ArrayList<>();
        params.add(sourceId);

        // FTYPE=0 用户授权：FVIEWID = userId
        sql.append("(FTYPE = ? AND FVIEWID = ?)");
        params.add("0");
        params.add(userId);

        // FTYPE=1 角色授权：FVIEWID IN (roleIds)
        if (roleIds != null && !roleIds.isEmpty()) {
            // The role branch is added only when roles exist. For user u and roles [r1, r2] the
            // parameters become [sourceId, "0", u, "1", r1, r2], with the placeholders "(FTYPE = ?
            // AND FVIEWID IN (?,?))".
            sql.append(" OR (FTYPE = ? AND FVIEWID IN (");
            params.add("1");
            for (int i = 0; i < roleIds.size(); i++) {
                if (i > 0) sql.append(",");
                sql.append("?");
                params.add(roleIds.get(i));
            }
            sql.append("))");
        }
        // Closes the group opened after "AND (". Without roles the clause is just the user match.
        sql.append(")");

        return dbExecutor.query(sql.toString(), params.toArray(), new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("FCNT") > 0;
                }
                return false;
            }
        });
    }

    /**
     * 行映射
     */
    private SourcePermPO mapRow(ResultSet rs) throws SQLException {
        SourcePermPO po = new SourcePermPO();
        po.setId(rs.getString("FID"));
        po.setSourceId(rs.getString("FSOURCEID"));
        po.setType(rs.getString("FTYPE"));
        po.setViewId(rs.getString("FVIEWID"));
        po.setCreatorId(rs.getString("FCREATORID"));
        // The row's FCREATETIME arrives as a java.sql.Timestamp and is stored on the PO as is.
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        return po;
    }
}
