/*
 * Reads and writes data source connection records in T_ABI_SOURCE_CONNECTION_INFO through the
 * injected IDBExecutor. saveOrUpdate picks an insert or an update by whether the id is set.
 * countByParam and queryByPage share buildConditionParams, so a count and its page apply the same
 * keyword, type and access filter. queryAccessible uses the same access rule without paging. Every
 * read turns rows into SourceManagePO through mapRow.
 */
package com.dornemex.abi.datasource.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.datasource.model.po.SourceManagePO;
import com.dornemex.abi.datasource.model.vo.SourceManageQueryParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 数据源管理 DAO
 *
 */
public class SourceManageDao {
    /**
     * All SQL runs through this executor, which is fixed at construction; the DAO keeps no other
     * state.
     */
    private IDBExecutor dbExecutor;

    private static final String TABLE_NAME = "T_ABI_SOURCE_CONNECTION_INFO";
    /**
     * The INSERT uses this list as its column list and binds its eleven values by position, so the
     * order here must match the array built in save.
     */
    private static final String SELECT_COLUMNS = "FID, FNAME, FTYPE, FCONNECTIONTYPE, FISPUBLIC, FCONTENT, FHASHCODE, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME";

    public SourceManageDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 保存或更新数据源
     */
    public String saveOrUpdate(SourceManagePO po) throws Exception {
        // One timestamp is shared, so a new record gets identical create and modify times.
        Date now = new Date();
        po.setModifyTime(now);

        // A null or empty id means a new record: it gets an id generated for this table and a
        // create time before the insert. Any other id is treated as an existing row and updated.
        if (po.getId() == null || po.getId().isEmpty()) {
            // 新增
            po.setId(dbExecutor.genStringId(TABLE_NAME));
            po.setCreateTime(now);
            save(po);
        } else {
            // 更新
            update(po);
        }
        // On insert this is the newly generated id. On update it is the caller's own id.
        return po.getId();
    }

    /**
     * 新增数据源
     */
    private void save(SourceManagePO po) throws Exception {
        String sql = "INSERT INTO " + TABLE_NAME +
                " (" + SELECT_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The type and public flag are written as their string form, and mapRow parses them back
        // with Integer.parseInt.
        dbExecutor.execute(sql,
                new Object[]{po.getId(), po.getSourceName(), String.valueOf(po.getSourceType()), po.getConnectionType(),
                        String.valueOf(po.getIsPublic()), po.getContent(), po.getHashCode(), po.getCreatorId(),
                        po.getCreateTime(), po.getModifierId(), po.getModifyTime()});
    }

    /**
     * 更新数据源
     */
    private void update(SourceManagePO po) throws Exception {
        // The creator and create-time columns are left out, so an update keeps the values stored
        // at insert.
        String sql = "UPDATE " + TABLE_NAME +
                " SET FNAME=?, FTYPE=?, FCONNECTIONTYPE=?, FISPUBLIC=?, FCONTENT=?, FHASHCODE=?, FMODIFIERID=?, FMODIFYTIME=? WHERE FID=?";
        dbExecutor.execute(sql,
                new Object[]{po.getSourceName(), String.valueOf(po.getSourceType()), po.getConnectionType(),
                        String.valueOf(po.getIsPublic()), po.getContent(), po.getHashCode(),
                        po.getModifierId(), po.getModifyTime(), po.getId()});
    }

    /**
     * 根据查询参数统计总数
     */
    public Integer countByParam(SourceManageQueryParam param, String currentUserId, Set<String> roleIds) throws Exception {
        StringBuilder sql = new StringBuilder();
        // The "WHERE 1=1 " lets buildConditionParams append each condition as "AND ..." whether or
        // not an earlier one was added.
        sql.append("SELECT COUNT(1) AS FCOUNT FROM ").append(TABLE_NAME).append(" WHERE 1=1 ");

        List<Object> params = buildConditionParams(sql, param, currentUserId, roleIds);

        return dbExecutor.query(sql.toString(), params.toArray(), new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("FCOUNT");
                }
                // COUNT(1) returns one row, so this fallback applies only if the executor hands
                // back an empty result.
                return 0;
            }
        });
    }

    /**
     * 分页查询
     */
    public List<SourceManagePO> queryByPage(SourceManageQueryParam param, String currentUserId, Set<String> roleIds,
                                            Integer pageSize, Integer offset) throws Exception {
        StringBuilder conditionSql = new StringBuilder();
        conditionSql.append(" FROM ").append(TABLE_NAME).append(" WHERE 1=1 ");

        // The condition text and the returned values line up placeholder by placeholder. They must
        // be bound in exactly this list order.
        List<Object> params = buildConditionParams(conditionSql, param, currentUserId, roleIds);

        // No leading space is needed because every fragment from buildConditionParams ends with
        // one.
        conditionSql.append("ORDER BY FCREATETIME DESC");

        // The page size and offset are formatted straight into the SELECT prefix in that order,
        // not bound as parameters. The column list and the shared FROM/WHERE/ORDER text follow.
        String sql = String.format("SELECT TOP %s,%s %s%s", pageSize, offset, SELECT_COLUMNS, conditionSql.toString());

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<SourceManagePO>>() {
            @Override
            public List<SourceManagePO> handle(ResultSet rs) throws SQLException {
                List<SourceManagePO> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
                return result;
            }
        });
    }

    /**
     * 根据ID查询（含FCONTENT）
     */
    public SourceManagePO findById(String id) throws Exception {
        String sql = "SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE FID = ?";
        // Only the first row is mapped. If there is no match the result is null.
        return dbExecutor.query(sql, new Object[]{id}, new ResultHandler<SourceManagePO>() {
            @Override
            public SourceManagePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        });
    }

    /**
     * 根据ID删除
     */
    public void deleteById(String id) throws Exception {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE FID = ?";
        // Only the connection row is removed here. Rules keyed to this id in
        // T_ABI_SOURCE_PERM_INFO are removed through SourcePermDao.deleteBySourceId.
        dbExecutor.execute(sql, new Object[]{id});
    }

    /**
     * 根据FNAME精确查询（含FCONTENT）
     */
    public SourceManagePO findBySourceName(String sourceName) throws Exception {
        String sql = "SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE FNAME = ?";
        // If several records share the name, the first row the database returns is mapped, with no
        // ORDER BY deciding which.
        return dbExecutor.query(sql, new Object[]{sourceName}, new ResultHandler<SourceManagePO>() {
            @Override
            public SourceManagePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        });
    }

    /**
     * 根据FHASHCODE查询（含FCONTENT）
     */
    public SourceManagePO findByHashCode(String hashCode) throws Exception {
        String sql = "SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE FHASHCODE = ?";
        // As with the name lookup, only the first matching row is returned, or null if none
        // matches.
        return dbExecutor.query(sql, new Object[]{hashCode}, new ResultHandler<SourceManagePO>() {
            @Override
            public SourceManagePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        });
    }

    /**
     * 查询可访问的数据源列表（SQL 层过滤权限）
     * 可访问条件：FISPUBLIC = '1' OR FCREATORID = currentUserId
     *           OR EXISTS(权限表 FVIEWID = currentUserId OR FVIEWID IN (roleIds))
     *
     * @param currentUserId 当前用户ID
     * @param roleIds       当前用户所属角色ID集合
     */
    public List<SourceManagePO> queryAccessible(String currentUserId, Set<String> roleIds) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(SELECT_COLUMNS).append(" FROM ").append(TABLE_NAME);
        sql.append(" WHERE FISPUBLIC = '1'");
        sql.append(" OR FCREATORID = ?");
        // The correlated subquery ties each permission row to the outer record's FID. The user's
        // own grant is one alternative inside an inner group that the role list may extend.
        sql.append(" OR EXISTS (SELECT 1 FROM T_ABI_SOURCE_PERM_INFO perm WHERE perm.FSOURCEID = ")
           .append(TABLE_NAME).append(".FID AND (perm.FVIEWID = ?");
        List<Object> params = new ArrayList<>();
        // The user id is bound twice, first for FCREATORID and then for perm.FVIEWID, matching the
        // placeholder order above.
        params.add(currentUserId);
        params.add(currentUserId);
        // With no roles the IN list is omitted entirely, because an empty "IN ()" would not be
        // valid SQL.
        if (roleIds != null && !roleIds.isEmpty()) {
            sql.append(" OR perm.FVIEWID IN (");
            int idx = 0;
            // One placeholder per role, in the set's iteration order, which is also the order the
            // values are added. For roles {r1, r2} the clause becomes "OR perm.FVIEWID IN (?,?)"
            // and the parameters become [userId, userId, r1, r2].
            for (String roleId : roleIds) {
                if (idx > 0) sql.append(",");
                sql.append("?");
                params.add(roleId);
                idx++;
            }
            sql.append(")");
        }
        // Closes the inner FVIEWID group and then the EXISTS.
        sql.append("))");
        sql.append(" ORDER BY FCREATETIME DESC");

        return dbExecutor.query(sql.toString(), params.toArray(), new ResultHandler<List<SourceManagePO>>() {
            @Override
            public List<SourceManagePO> handle(ResultSet rs) throws SQLException {
                List<SourceManagePO> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(mapRow(rs));
                }
                return result;
            }
        });
    }

    /**
     * 构建查询条件及参数列表（统计与分页复用）
     * 仅根据关键字（局部模糊匹配数据源名称与连接类型）、数据源类型（精确匹配）及访问权限（SQL层过滤）进行查询
     */
    private List<Object> buildConditionParams(StringBuilder sql, SourceManageQueryParam param, String userId, Set<String> userRoleIds) {
        List<Object> params = new ArrayList<>();

        // 关键字模糊查询（同时匹配数据源名称与连接类型）
        String keyword = param.getKeyword();
        if (keyword != null && !keyword.isEmpty()) {
            // '#' is escaped first, so the '#' characters added by the later replacements are not
            // doubled. Lowercasing matches the LOWER() columns. For example, "50%_A#" becomes
            // "50#%#_a##", and the pattern becomes "%50#%#_a##%".
            String likeKeyword = keyword.toLowerCase()
                    .replace("#", "##")
                    .replace("%", "#%")
                    .replace("_", "#_");
            sql.append("AND (LOWER(FNAME) LIKE ? ESCAPE '#' OR LOWER(FCONNECTIONTYPE) LIKE ? ESCAPE '#') ");
            String pattern = "%" + likeKeyword + "%";
            params.add(pattern);
            // The same pattern is bound once for FNAME and once for FCONNECTIONTYPE.
            params.add(pattern);
        }

        // 数据源类型精确匹配
        if (param.getSourceType() != null) {
            sql.append("AND FTYPE = ? ");
            params.add(String.valueOf(param.getSourceType()));
        }

        // 权限过滤：可访问条件（SQL 层）
        if (userId != null && !userId.isEmpty()) {
            // The whole access rule is wrapped in parentheses, so its ORs sit under the AND with
            // the keyword and type conditions.
            sql.append("AND (FISPUBLIC = '1' OR FCREATORID = ? ");
            sql.append("OR EXISTS (SELECT 1 FROM T_ABI_SOURCE_PERM_INFO perm WHERE perm.FSOURCEID = ")
               .append(TABLE_NAME).append(".FID AND (perm.FVIEWID = ?");
            params.add(userId);
            params.add(userId);
            if (userRoleIds != null && !userRoleIds.isEmpty()) {
                sql.append(" OR perm.FVIEWID IN (");
                int idx = 0;
                for (String roleId : userRoleIds) {
                    if (idx > 0) sql.append(",");
                    sql.append("?");
                    params.add(roleId);
                    idx++;
                }
                sql.append(")");
            }
            // The three closing parentheses end the FVIEWID group, the EXISTS and the outer access
            // group. The trailing space keeps the next appended text separate.
            sql.append("))) ");
        }

        return params;
    }

    /**
     * 行映射
     */
    private SourceManagePO mapRow(ResultSet rs) throws SQLException {
        SourceManagePO po = new SourceManagePO();
        po.setId(rs.getString("FID"));
        po.setSourceName(rs.getString("FNAME"));
        // FTYPE and FISPUBLIC are stored as text. A SQL NULL gives a null string here, and
        // Integer.parseInt then throws NumberFormatException.
        po.setSourceType(Integer.parseInt(rs.getString("FTYPE")));
        po.setConnectionType(rs.getString("FCONNECTIONTYPE"));
        po.setIsPublic(Integer.parseInt(rs.getString("FISPUBLIC")));
        po.setContent(rs.getBytes("FCONTENT"));
        po.setHashCode(rs.getString("FHASHCODE"));
        po.setCreatorId(rs.getString("FCREATORID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        po.setModifierId(rs.getString("FMODIFIERID"));
        po.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
        return po;
    }
}
