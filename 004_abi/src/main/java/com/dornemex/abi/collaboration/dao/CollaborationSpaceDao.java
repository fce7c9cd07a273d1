/*
 * Reads and writes collaboration spaces, their member rows, per-user default spaces and
 * collaboration-space handover records, all through the one IDBExecutor passed to the constructor.
 * Each method builds SQL with ? placeholders, fills a parameter array or list in the exact order
 * the placeholders appear, and hands both to execute, executeBatchInsert or query. For queries, an
 * anonymous ResultHandler walks the ResultSet and maps rows into POs, VOs, sets or maps. A member
 * row is either a user (FMEMBERTYPE '0') or a role (FMEMBERTYPE '1'). Several lookups match a user
 * directly plus any of the user's role ids. Member rows with FCOLLABORATONROLETYPE 2 are left out
 * of the member deletes that filter on that value.
 */
package com.dornemex.abi.collaboration.dao;

import com.dornemex.abi.collaboration.model.CollaborationDefaultSpacePO;
import com.dornemex.abi.collaboration.model.CollaborationMemberPO;
import com.dornemex.abi.collaboration.model.CollaborationRoleType;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.CollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.ImExportCollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.MemberType;
import com.dornemex.abi.collaboration.model.SortField;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.handover.model.HandOverRecordVO;
import com.dornemex.abi.handover.model.SourceTypeEnum;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述 空间DAO
 */
public class CollaborationSpaceDao {

    /**
     * The only state this DAO holds; every query and statement goes through it, and it is assigned
     * once in the constructor.
     */
    private IDBExecutor dbExecutor;

    /**
     * The executor is stored as given, with no null check, so a null executor only fails on the
     * first DAO call.
     */
    public CollaborationSpaceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    // 协作空间表操作

    /**
     * 功能描述 保存
     *
     * @param spacePO 协作空间保存信息
     * @return void
     */
    public void insertCollaborationSpace(CollaborationSpacePO spacePO) throws AbstractIntegratedException, SQLException {
        // The eight values are filled in the same order as the column list in the INSERT below;
        // reordering either side without the other would store values in the wrong columns.
        Object[] params = new Object[8];
        int i = 0;
        params[i++] = spacePO.getId();
        params[i++] = spacePO.getName();
        params[i++] = spacePO.getSpaceType();
        params[i++] = spacePO.getDescription();
        params[i++] = spacePO.getCreatorId();
        params[i++] = spacePO.getCreateTime();
        params[i++] = spacePO.getModifierId();
        params[i] = spacePO.getModifiedTime();
        // All eight columns are written, including both the create and modify audit fields, so the
        // caller must fill them on spacePO before calling.
        String sql = "INSERT INTO T_ABI_COLLABORATION_SPACE (FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, " +
                "FMODIFIERID, FMODIFIEDTIME) VALUES (?,?,?,?,?,?,?,?)";
        dbExecutor.execute(sql, params);
    }


    /**
     * 功能描述 查询
     *
     * @param spaceIds 协作空间ID集合
     * @return java.util.List<com.dornemex.abi.collaboration.model.CollaborationSpacePO>
     */
    public List<CollaborationSpacePO> queryCollaborationSpace(Set<String> spaceIds, SortField sortField, boolean isAsc, String searchText) throws AbstractIntegratedException, SQLException {
        // An empty or null id set returns an immutable empty list without touching the database,
        // which also avoids building an IN clause with zero placeholders.
        if (CollectionUtils.isEmpty(spaceIds)) {
            return Collections.emptyList();
        }
        List<Object> params = new ArrayList<>(10);
        String sql = "SELECT " +
                "FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_COLLABORATION_SPACE";
        // The IN list is sized to spaceIds.size() and the ids are added to params right after, so
        // the ids bind first and any search values bind after them, matching where their
        // placeholders fall in the SQL.
        sql += SqlUtil.appendInCondition(" WHERE FID IN ", spaceIds.size());
        params.addAll(spaceIds);
        // The search text is upper-cased and wrapped in percent signs, and the same value is bound
        // twice, once for the name and once for the description: "sales" becomes "%SALES%". Any %
        // or _ the caller passes stays a LIKE wildcard.
        if (StringUtils.isNotEmpty(searchText)) {
            sql += " AND (UPPER(FNAME) LIKE ? OR UPPER(FDESCRIPTION) LIKE ?)";
            searchText = "%" + searchText.toUpperCase() + "%";
            params.add(searchText);
            params.add(searchText);
        }
        // The enum constant's name is pasted straight into ORDER BY, so each SortField constant
        // name must equal a column of this table; with a null sortField the rows come back in
        // database order.
        if (sortField != null) {
            sql += " ORDER BY " + sortField.name() + (isAsc ? " ASC" : " DESC");
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<CollaborationSpacePO>>() {
            @Override
            public List<CollaborationSpacePO> handle(ResultSet rs) throws SQLException {
                // One PO per row, with all eight columns copied; FSPACETYPE is read with getInt,
                // so a NULL in that column comes back as 0 under JDBC rules.
                List<CollaborationSpacePO> spacePOS = new ArrayList<>(10);
                while (rs.next()) {
                    CollaborationSpacePO spacePO = new CollaborationSpacePO();
                    spacePO.setId(rs.getString("FID"));
                    spacePO.setName(rs.getString("FNAME"));
                    spacePO.setSpaceType(rs.getInt("FSPACETYPE"));
                    spacePO.setDescription(rs.getString("FDESCRIPTION"));
                    spacePO.setCreatorId(rs.getString("FCREATORID"));
                    spacePO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    spacePO.setModifierId(rs.getString("FMODIFIERID"));
                    spacePO.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
                    spacePOS.add(spacePO);
                }
                return spacePOS;
            }
        });
    }

    /**
     * 功能描述 查询
     *
     * @param spaceId 协作空间ID
     * @return com.dornemex.abi.collaboration.model.CollaborationSpacePO
     */
    public CollaborationSpacePO queryCollaborationSpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Looks up one space by primary key; the handler reads only the first row and returns null
        // when no row exists, so callers must handle null.
        String sql = "SELECT " +
                "FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
        return dbExecutor.query(sql, new Object[] {spaceId}, new ResultHandler<CollaborationSpacePO>() {
            @Override
            public CollaborationSpacePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    CollaborationSpacePO spacePO = new CollaborationSpacePO();
                    spacePO.setId(rs.getString("FID"));
                    spacePO.setName(rs.getString("FNAME"));
                    spacePO.setSpaceType(rs.getInt("FSPACETYPE"));
                    spacePO.setDescription(rs.getString("FDESCRIPTION"));
                    spacePO.setCreatorId(rs.getString("FCREATORID"));
                    spacePO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    spacePO.setModifierId(rs.getString("FMODIFIERID"));
                    spacePO.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
                    return spacePO;
                }
                return null;
            }
        });
    }

    /**
     * Only rows with FSPACETYPE 0 are searched, and only the first matching id is returned; if
     * several such spaces share the name, which one comes back depends on database row order.
     */
    public String querySpaceIdByName(String name) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID FROM T_ABI_COLLABORATION_SPACE " +
                        "WHERE FSPACETYPE = 0 AND FNAME = ?",
                new Object[] {name}, new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getString("FID");
                        }
                        return null;
                    }
                });
    }

    public String querySpaceIdByNameAndUserId(String name, String userId, Set<String> roleIds) throws AbstractIntegratedException, SQLException {
        // The #ROLEIDS marker is always replaced below, either with an OR clause for role rows or
        // with an empty string, so the statement sent never contains the marker.
        String sql = "SELECT T1.FID FROM T_ABI_COLLABORATION_SPACE T1 LEFT JOIN T_ABI_COLLABORATION_MEMBER T2 " +
                "ON T1.FID = T2.FSPACEID " +
                "WHERE T1.FSPACETYPE = 0 AND T1.FNAME = ? AND " +
                "((T2.FMEMBERTYPE = '0' AND T2.FMEMBERID = ?) #ROLEIDS)";
        List<Object> params = new ArrayList<>(10);
        params.add(name);
        params.add(userId);
        // params is filled as name, userId, then the role ids, which is the order of their
        // placeholders: with two role ids the SQL ends with the user test OR a role test with two
        // placeholders, and four values are bound.
        if (CollectionUtils.isNotEmpty(roleIds)) {
            params.addAll(roleIds);
            String roleIdsSql = SqlUtil.appendInCondition(" OR (T2.FMEMBERTYPE = '1' AND T2.FMEMBERID IN ", roleIds.size()) + ")";
            sql = sql.replace("#ROLEIDS", roleIdsSql);
        } else {
            sql = sql.replace("#ROLEIDS", "");
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // Only the first matching space id is returned, or null when the user has no user
                // or role member row in a space of that name.
                if (rs.next()) {
                    return rs.getString("FID");
                }
                return null;
            }
        });
    }

    /**
     * 功能描述 更新
     *
     * @param spacePO 协作空间更新信息
     * @param userId  管理员用户ID
     * @return void
     */
    public void updateCollaborationSpace(CollaborationSpacePO spacePO, String userId) throws AbstractIntegratedException, SQLException {
        // The values follow the SET list, then the WHERE pair; the creator check in WHERE means
        // that when userId is not FCREATORID of that space, zero rows change and no error is
        // raised here.
        Object[] params = new Object[6];
        int i = 0;
        params[i++] = spacePO.getName();
        params[i++] = spacePO.getDescription();
        params[i++] = spacePO.getModifierId();
        params[i++] = spacePO.getModifiedTime();
        params[i++] = spacePO.getId();
        params[i] = userId;
        String sql = "UPDATE T_ABI_COLLABORATION_SPACE " +
                "SET FNAME=?, FDESCRIPTION=?, FMODIFIERID=?, FMODIFIEDTIME=? " +
                "WHERE FID = ? AND FCREATORID = ?";
        dbExecutor.execute(sql, params);
    }

    /**
     * 功能描述 删除
     *
     * @param spaceId 协作空间ID
     * @return void
     */
    public void deleteCollaborationSpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Only the space row is removed; member rows and default-space rows pointing at it are
        // removed by deleteCollaborationMember and deleteUserDefaultSpace, which callers invoke
        // separately.
        String sql = "DELETE FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
        dbExecutor.execute(sql, new Object[] {spaceId});
    }

    // 协作空间成员表操作

    /**
     * 功能描述 新增协作空间成员
     *
     * @param memberPO 协作空间成员新增信息
     * @return void
     */
    public void insertCollaborationMember(CollaborationMemberPO memberPO) throws AbstractIntegratedException, SQLException {
        // The five values line up with the INSERT column list; the id is taken from the PO, so the
        // caller must supply a unique one.
        Object[] params = new Object[5];
        params[0] = memberPO.getId();
        params[1] = memberPO.getSpaceId();
        params[2] = memberPO.getMemberId();
        params[3] = memberPO.getMemberType();
        params[4] = memberPO.getCollaborationRoleType();
        String sql = "INSERT INTO T_ABI_COLLABORATION_MEMBER (FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE) VALUES (?,?,?,?,?)";
        dbExecutor.execute(sql, params);
    }

    /**
     * 功能描述 批量新增协作空间成员
     *
     * @param memberPOS 协作空间成员新增信息集合
     */
    public void insertCollaborationMembers(List<CollaborationMemberPO> memberPOS) throws SQLException {
        // An empty or null list returns early so no batch statement is run with no rows.
        if (CollectionUtils.isEmpty(memberPOS)) {
            return;
        }
        // Each inner list is one row of bound values, in the same order as the INSERT columns, and
        // the outer list keeps the input order of memberPOS.
        List<List<Object>> params = new ArrayList<>(memberPOS.size());
        for (int i = 0; i < memberPOS.size(); i++) {
            List<Object> rowData = new ArrayList<>(5);
            CollaborationMemberPO memberPO = memberPOS.get(i);
            rowData.add(memberPO.getId());
            rowData.add(memberPO.getSpaceId());
            rowData.add(memberPO.getMemberId());
            rowData.add(memberPO.getMemberType());
            rowData.add(memberPO.getCollaborationRoleType());
            params.add(rowData);
        }
        String sql = "INSERT INTO T_ABI_COLLABORATION_MEMBER (FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE) VALUES (?,?,?,?,?)";
        // Same statement as the single insert, sent as a batch with the given row lists.
        dbExecutor.executeBatchInsert(sql, params, -1);
    }

    /**
     * 功能描述 更新协作空间成员权限
     *
     * @param spaceId    协作空间ID
     * @param memberId   成员或角色ID
     * @param roleType   协作空间角色权限
     * @return void
     */
    public void updateMemberRoleType(String spaceId, String memberId, int roleType) throws AbstractIntegratedException, SQLException {
        // The match is on space and member id alone, with no member type, so if a user id and a
        // role id in the same space are equal, both rows get the new role type.
        String sql = "UPDATE T_ABI_COLLABORATION_MEMBER " +
                "SET FCOLLABORATONROLETYPE = ? " +
                "WHERE FSPACEID = ? AND FMEMBERID = ?";
        dbExecutor.execute(sql, new Object[] {roleType, spaceId, memberId});
    }

    /**
     * 功能描述 查询用户在指定协作空间的最高权限
     *
     * @param userId  用户ID
     * @param roleIds 角色ID集合
     * @param spaceId 协作空间ID
     * @return com.dornemex.abi.collaboration.model.CollaborationRoleType
     */
    public CollaborationRoleType queryUserHighestLevelRoleType(String userId, Set<String> roleIds, String spaceId)
            throws AbstractIntegratedException, SQLException {
        // With no role ids only the user's own row is tested; otherwise the user row or any of the
        // role rows can match. params holds spaceId, userId, then the role ids, in placeholder
        // order.
        String sql = "SELECT FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<String> params = new ArrayList<>(10);
        params.add(spaceId);
        if (CollectionUtils.isEmpty(roleIds)) {
            sql += " AND FMEMBERTYPE = '0' AND FMEMBERID = ? ";
            params.add(userId);
        } else {
            sql += " AND ((FMEMBERTYPE = '0' AND FMEMBERID = ?) OR (FMEMBERTYPE = '1' AND FMEMBERID IN ";
            sql = SqlUtil.appendInCondition(sql, roleIds.size()) + "))";
            params.add(userId);
            params.addAll(roleIds);
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<CollaborationRoleType>() {
            @Override
            public CollaborationRoleType handle(ResultSet rs) throws SQLException {
                // The highest role type among all matching rows wins: a user row with 0 and a role
                // row with 2 gives 2. With no rows, -1 is what gets passed to convertFromValue.
                int roleType = -1;
                while (rs.next()) {
                    roleType = Math.max(roleType, rs.getInt("FCOLLABORATONROLETYPE"));
                }
                return CollaborationRoleType.convertFromValue(roleType);
            }
        });
    }

    /**
     * 功能描述 根据协作空间ID查询协作空间成员列表
     *
     * @param spaceId 协作空间ID
     * @return java.util.List<com.dornemex.abi.collaboration.model.CollaborationMemberPO>
     */
    public List<CollaborationMemberPO> queryCollaborationMemberBySpaceId(String spaceId, MemberType memberType)
            throws AbstractIntegratedException, SQLException {
        // An optional member type filter is appended before ORDER BY; the descending sort puts
        // rows with the highest role type first.
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE " +
                "FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(2);
        params.add(spaceId);
        if (memberType != null) {
            sql += " AND FMEMBERTYPE = ? ";
            params.add(memberType.getValue());
        }
        sql += " ORDER BY FCOLLABORATONROLETYPE DESC ";
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<CollaborationMemberPO>>() {
            @Override
            public List<CollaborationMemberPO> handle(ResultSet rs) throws SQLException {
                List<CollaborationMemberPO> memberPOS = new ArrayList<>(10);
                while (rs.next()) {
                    memberPOS.add(readMemberPO(rs));
                }
                return memberPOS;
            }
        });
    }

    /**
     * 功能描述 查询空间协作空间成员列表
     *
     * @param spaceId          协作空间ID
     * @param excludeMemberIds 排除成员ID集合
     * @return java.util.List<com.dornemex.abi.collaboration.model.CollaborationMemberPO>
     */
    public List<CollaborationMemberPO> queryCollaborationMember(String spaceId, Set<String> excludeMemberIds, MemberType memberType)
            throws AbstractIntegratedException, SQLException {
        // Same row shape as the query above but unsorted; the member type filter and the NOT IN
        // exclusion are each added only when given, and params gets values in that same order.
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER " +
                "WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        if (memberType != null) {
            sql += " AND FMEMBERTYPE = ? ";
            params.add(memberType.getValue());
        }
        // A null or empty exclusion set adds no NOT IN clause, so every member of the space (of
        // the given type, if set) is returned.
        if (CollectionUtils.isNotEmpty(excludeMemberIds)) {
            sql += SqlUtil.appendInCondition(" AND FMEMBERID NOT IN ", excludeMemberIds.size());
            params.addAll(excludeMemberIds);
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<CollaborationMemberPO>>() {
            @Override
            public List<CollaborationMemberPO> handle(ResultSet rs) throws SQLException {
                List<CollaborationMemberPO> memberPOS = new ArrayList<>(10);
                while (rs.next()) {
                    memberPOS.add(readMemberPO(rs));
                }
                return memberPOS;
            }
        });
    }

    /**
     * Shared row mapper for the two member queries above; it reads the current row only and leaves
     * advancing the cursor to the caller's loop.
     */
    private CollaborationMemberPO readMemberPO(ResultSet rs) throws SQLException {
        CollaborationMemberPO memberPO = new CollaborationMemberPO();
        memberPO.setId(rs.getString("FID"));
        memberPO.setSpaceId(rs.getString("FSPACEID"));
        memberPO.setMemberId(rs.getString("FMEMBERID"));
        memberPO.setMemberType(rs.getString("FMEMBERTYPE"));
        memberPO.setCollaborationRoleType(rs.getInt("FCOLLABORATONROLETYPE"));
        return memberPO;
    }

    /**
     * 功能描述 根据用户ID和角色ID集合查询关联的协作空间成员记录
     *
     * @param userId  用户ID
     * @param roleIds 角色ID集合
     * @return java.util.List<com.dornemex.abi.collaboration.model.CollaborationMemberPO>
     */
    public List<CollaborationMemberPO> queryCollaborationMemberByUser(String userId, Set<String> roleIds)
            throws AbstractIntegratedException, SQLException {
        // Matches the user's own member rows and, when role ids are given, rows for any of those
        // roles, across all spaces; params holds userId first and then the role ids, as in the
        // SQL.
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE " +
                "FROM T_ABI_COLLABORATION_MEMBER WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)";
        List<Object> params = new ArrayList<>(10);
        params.add(userId);
        if (CollectionUtils.isNotEmpty(roleIds)) {
            params.addAll(roleIds);
            sql += SqlUtil.appendInCondition(" OR (FMEMBERTYPE = '1' AND FMEMBERID IN ", roleIds.size()) + ")";
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<CollaborationMemberPO>>() {
            @Override
            public List<CollaborationMemberPO> handle(ResultSet rs) throws SQLException {
                List<CollaborationMemberPO> memberPOS = new ArrayList<>(10);
                while (rs.next()) {
                    CollaborationMemberPO memberPO = new CollaborationMemberPO();
                    memberPO.setId(rs.getString("FID"));
                    memberPO.setSpaceId(rs.getString("FSPACEID"));
                    memberPO.setMemberId(rs.getString("FMEMBERID"));
                    memberPO.setMemberType(rs.getString("FMEMBERTYPE"));
                    memberPO.setCollaborationRoleType(rs.getInt("FCOLLABORATONROLETYPE"));
                    memberPOS.add(memberPO);
                }
                return memberPOS;
            }
        });
    }

    /**
     * 功能描述 根据用户ID和角色ID集合查询, 获取关联的协作空间ID集合
     *
     * @param userId  用户ID
     * @param roleIds 角色ID集合
     * @return java.util.Set<java.lang.String>
     */
    public Set<String> querySpaceIdsByUserId(String userId, Set<String> roleIds)
            throws AbstractIntegratedException, SQLException {
        // Same filter as queryCollaborationMemberByUser, but only FSPACEID is kept from each row.
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE " +
                "FROM T_ABI_COLLABORATION_MEMBER WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)";
        List<Object> params = new ArrayList<>(10);
        params.add(userId);
        if (CollectionUtils.isNotEmpty(roleIds)) {
            params.addAll(roleIds);
            sql += SqlUtil.appendInCondition(" OR (FMEMBERTYPE = '1' AND FMEMBERID IN ", roleIds.size()) + ")";
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // A HashSet removes duplicates, so a space reached both through the user row and
                // through a role row appears once; iteration order is not the SQL order.
                Set<String> spaceIds = new HashSet<>(8);
                while (rs.next()) {
                    spaceIds.add(rs.getString("FSPACEID"));
                }
                return spaceIds;
            }
        });
    }

    public List<CollaborationSpacePO> querySpaceByCreatorId(String creatorId)
            throws AbstractIntegratedException, SQLException {
        // Only id, name and type are selected, so description and audit fields stay unset on the
        // returned POs, while the creator id is copied from the argument.
        String sql = "SELECT FID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE FCREATORID = ? ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[] {creatorId}, new ResultHandler<List<CollaborationSpacePO>>() {
            @Override
            public List<CollaborationSpacePO> handle(ResultSet resultSet) throws SQLException {
                // A LinkedList is used because personal spaces are inserted at the head while
                // others go to the tail.
                List<CollaborationSpacePO> spacePOs = new LinkedList<>();
                while (resultSet.next()) {
                    int spaceType = resultSet.getInt("FSPACETYPE");
                    CollaborationSpacePO collaborationSpacePO = new CollaborationSpacePO();
                    collaborationSpacePO.setId(resultSet.getString("FID"));
                    collaborationSpacePO.setName(resultSet.getString("FNAME"));
                    collaborationSpacePO.setSpaceType(spaceType);
                    collaborationSpacePO.setCreatorId(creatorId);
                    // Rows arrive newest first, so personal spaces end up oldest first ahead of
                    // the rest: rows A (team), B (personal), C (personal) give the list C, B, A.
                    if (spaceType == SpaceType.PERSONAL.getValue()) {
                        spacePOs.add(0, collaborationSpacePO);
                    } else {
                        spacePOs.add(collaborationSpacePO);
                    }
                }
                return spacePOs;
            }
        });
    }

    /**
     * 功能描述 删除协作空间成员记录
     *
     * @param spaceId 协作空间ID
     * @return void
     */
    public void deleteCollaborationMember(String spaceId) throws AbstractIntegratedException, SQLException {
        // Removes every member row of the space, with no type or role filter, including rows with
        // role type 2.
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * 功能描述 删除指定类型的协作空间成员记录, 并排除某些成员ID
     *
     * @param spaceId          协作空间ID
     * @param memberType       成员类型: 用户、角色
     * @param excludeMemberIds 排除的成员ID
     * @return void
     */
    public void deleteCollaborationMember(String spaceId, MemberType memberType, Set<String> excludeMemberIds)
            throws AbstractIntegratedException, SQLException {
        // With a null memberType and an empty exclusion set this deletes every member of the
        // space; each filter is added only when given, and params follows the same order.
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        if (memberType != null) {
            sql += " AND FMEMBERTYPE = ? ";
            params.add(memberType.getValue());
        }
        if (CollectionUtils.isNotEmpty(excludeMemberIds)) {
            sql += SqlUtil.appendInCondition(" AND FMEMBERID NOT IN ", excludeMemberIds.size());
            params.addAll(excludeMemberIds);
        }
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * 功能描述 删除指定协作空间成员记录
     *
     * @param spaceId   协作空间ID
     * @param memberIds 成员ID集合
     * @return void
     */
    public void deleteCollaborationMember(String spaceId, Set<String> memberIds)
            throws AbstractIntegratedException, SQLException {
        // A null or empty id set returns without deleting anything.
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        // Rows with role type 2 are never deleted by this method, even when their member id is in
        // the set; user and role rows are both matched by id.
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ?  AND FCOLLABORATONROLETYPE <> 2 ";
        sql += SqlUtil.appendInCondition(" AND FMEMBERID IN ", memberIds.size());
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        params.addAll(memberIds);
        dbExecutor.execute(sql, params.toArray());
    }

    // ---- 管理空间

    /**
     * 功能描述 查询用户默认空间
     *
     * @param userID 用户ID
     * @return com.dornemex.abi.collaboration.model.CollaborationSpacePO
     */
    public CollaborationSpacePO queryUserDefaultSpace(String userID) throws AbstractIntegratedException, SQLException {
        // DS.FID holds the user id. Because of the LEFT JOIN, a default-space row whose space is
        // gone still returns a row with a null id, null name and FSPACETYPE read as 0.
        String sql = "SELECT CS.FID AS FSPACEID, " +
                "CS.FNAME AS FNAME, " +
                "CS.FSPACETYPE AS FSPACETYPE, " +
                "CS.FDESCRIPTION AS FDESCRIPTION, " +
                "CS.FCREATORID AS FCREATORID, " +
                "CS.FCREATETIME AS FCREATETIME, " +
                "CS.FMODIFIERID AS FMODIFIERID, " +
                "CS.FMODIFIEDTIME AS FMODIFIEDTIME " +
                " FROM T_ABI_DEFAULT_SPACE DS " +
                " LEFT JOIN T_ABI_COLLABORATION_SPACE CS ON CS.FID = DS.FSPACEID" +
                " WHERE DS.FID = ?";
        Object[] params = new Object[1];
        params[0] = userID;
        return dbExecutor.query(sql, params, new ResultHandler<CollaborationSpacePO>() {
            @Override
            public CollaborationSpacePO handle(ResultSet rs) throws SQLException {
                // 只取第一条数据
                if (rs.next()) {
                    CollaborationSpacePO spacePO = new CollaborationSpacePO();
                    spacePO.setId(rs.getString("FSPACEID"));
                    spacePO.setName(rs.getString("FNAME"));
                    spacePO.setSpaceType(rs.getInt("FSPACETYPE"));
                    spacePO.setDescription(rs.getString("FDESCRIPTION"));
                    spacePO.setCreatorId(rs.getString("FCREATORID"));
                    spacePO.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    spacePO.setModifierId(rs.getString("FMODIFIERID"));
                    spacePO.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
                    return spacePO;
                }
                return null;
            }
        });
    }

    /**
     * Adds one default-space row keyed by the user id in spacePO.getId(); it does not check for an
     * existing row for that user.
     */
    public void insertUserDefaultSpace(CollaborationDefaultSpacePO spacePO) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[2];
        int i = 0;
        params[i++] = spacePO.getId();
        params[i] = spacePO.getSpaceId();
        String sql = "INSERT INTO T_ABI_DEFAULT_SPACE (FID, FSPACEID) VALUES (?, ?)";
        dbExecutor.execute(sql, params);
    }

    /**
     * 功能描述 更新用户默认空间
     *
     * @param spacePO 管理空间更新信息
     * @return void
     */
    public void updateUserDefaultSpace(CollaborationDefaultSpacePO spacePO) throws AbstractIntegratedException, SQLException {
        // Values follow the statement order, new space id for SET first, then the user id for
        // WHERE; if the user has no default row, nothing changes.
        Object[] params = new Object[2];
        int i = 0;
        params[i++] = spacePO.getSpaceId();

        params[i] = spacePO.getId();
        String sql = "UPDATE T_ABI_DEFAULT_SPACE SET FSPACEID = ? WHERE FID = ?";
        dbExecutor.execute(sql, params);
    }

    /**
     * 功能描述 删除管理空间数据
     *
     * @param spaceId 空间ID
     * @return void
     */
    public void deleteUserDefaultSpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Deletes by space id, so every user whose default space is this space loses their default
        // row.
        Object[] params = {spaceId};
        String sql = "DELETE FROM T_ABI_DEFAULT_SPACE WHERE FSPACEID = ?";
        dbExecutor.execute(sql, params);
    }

    /**
     * Only FSPACETYPE of the first row is used and mapped through SpaceType.getByValue; a missing
     * space returns null.
     */
    public SpaceType loadCollaborationType(String spaceId)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_COLLABORATION_SPACE WHERE FID = ? ";
        Object[] params = new Object[1];
        params[0] = spaceId;
        return dbExecutor.query(sql, params, new ResultHandler<SpaceType>() {
            @Override
            public SpaceType handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return SpaceType.getByValue(rs.getInt("FSPACETYPE"));
                }
                return null;
            }
        });
    }

    /**
     * COUNT always yields one row, so the result is true when at least one space has this id; the
     * false fallback covers an empty result set.
     */
    public Boolean checkSpaceExist(String spaceId) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[] {spaceId};
        String sql = "SELECT COUNT(1) AS TOTAL FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("TOTAL") > 0;
                }
                return false;
            }
        });
    }

    /**
     * Returns only FSPACETYPE 0 spaces keyed by name, with id and creator set on each VO; if two
     * such spaces share a name, the row read later replaces the earlier one.
     */
    public Map<String, CollaborationSpaceVO> queryCollaborationSpaceNames() throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FCREATORID FROM T_ABI_COLLABORATION_SPACE WHERE FSPACETYPE = 0";
        return dbExecutor.query(sql, null, new ResultHandler<Map<String, CollaborationSpaceVO>>() {
            @Override
            public Map<String, CollaborationSpaceVO> handle(ResultSet rs) throws SQLException {
                Map<String, CollaborationSpaceVO> nameMap = new HashMap<>(16);
                while (rs.next()) {
                    CollaborationSpaceVO spaceVO = new CollaborationSpaceVO();
                    spaceVO.setId(rs.getString("FID"));
                    spaceVO.setCreatorId(rs.getString("FCREATORID"));
                    nameMap.put(rs.getString("FNAME"), spaceVO);
                }
                return nameMap;
            }
        });
    }

    /**
     * A null or empty list skips the query and returns an empty, mutable HashMap.
     */
    public Map<String, String> queryCollaborationSpaceNameByIds(List<String> spaceIds) throws AbstractIntegratedException, SQLException {
        Map<String, String> mapIdToName = new HashMap<>(64);
        if (CollectionUtils.isNotEmpty(spaceIds)) {
            String sql = "SELECT FID, FNAME FROM T_ABI_COLLABORATION_SPACE WHERE #IN_CLAUSE";
            // The builder is sized to the number of ids and builds the condition on FID that
            // replaces #IN_CLAUSE; the ids are bound in list order.
            InSqlConditionBuilder inParams = new InSqlConditionBuilder(spaceIds.size());
            String inClause = inParams.build("FID");
            sql = sql.replace("#IN_CLAUSE", inClause);
            mapIdToName = dbExecutor.query(sql, spaceIds.toArray(new String[0]), new ResultHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> nameMap = new HashMap<>(16);
                    while (rs.next()) {
                        // Ids with no matching row are simply absent from the returned map.
                        nameMap.put(rs.getString("FID"), rs.getString("FNAME"));
                    }
                    return nameMap;
                }
            });
        }
        return mapIdToName;
    }

    public List<ImExportCollaborationSpaceVO> queryExportableSpaces(String userId, Set<String> roleIds)
            throws AbstractIntegratedException, SQLException {
        // DISTINCT is needed because a space can match through both the user row and one or more
        // role rows. The WHERE tests on T2 drop spaces with no member row, and only role types 1
        // and 2 qualify.
        String sql = "SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATORID " +
                " FROM T_ABI_COLLABORATION_SPACE T1 LEFT JOIN T_ABI_COLLABORATION_MEMBER T2 ON T1.FID = T2.FSPACEID " +
                " WHERE T1.FSPACETYPE = 0 AND T2.FCOLLABORATONROLETYPE IN (1, 2) AND ((T2.FMEMBERTYPE = '0' AND T2.FMEMBERID = ?) #ROLEIDS) ";
        List<Object> params = new ArrayList<>(10);
        params.add(userId);
        String roleSql = "";
        if (CollectionUtils.isNotEmpty(roleIds)) {
            roleSql = SqlUtil.appendInCondition(" OR (T2.FMEMBERTYPE = '1' AND T2.FMEMBERID IN ", roleIds.size()) + ")";
            params.addAll(roleIds);
        }
        // The role clause is filled in or removed before ORDER BY is appended; params is userId
        // followed by any role ids, as in the SQL.
        sql = sql.replace("#ROLEIDS", roleSql) + " ORDER BY FNAME ASC ";
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<ImExportCollaborationSpaceVO>>() {
            @Override
            public List<ImExportCollaborationSpaceVO> handle(ResultSet rs) throws SQLException {
                List<ImExportCollaborationSpaceVO> exportSpaces = new ArrayList<>(10);
                while (rs.next()) {
                    ImExportCollaborationSpaceVO exportSpace = new ImExportCollaborationSpaceVO();
                    exportSpace.setSpaceId(rs.getString("FID"));
                    exportSpace.setSpaceName(rs.getString("FNAME"));
                    // The creator flag is true only when this user is FCREATORID; userId is
                    // dereferenced for each row, so it must be non-null.
                    exportSpace.setCreator(userId.equals(rs.getString("FCREATORID")));
                    exportSpaces.add(exportSpace);
                }
                return exportSpaces;
            }
        });
    }

    public List<CollaborationMemberPO> queryCollaborationMemberByMemberId(String spaceId, Collection<String> memberIds)
            throws AbstractIntegratedException, SQLException {
        // An empty or null collection returns an immutable empty list with no query.
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptyList();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(memberIds.size());
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER" +
                " WHERE FSPACEID = ?  AND " + builder.build("FMEMBERID");
        // spaceId is added first, then the member ids in collection order, matching the space
        // placeholder and then the builder's placeholders; no member type filter is applied.
        List<Object> paramList = new ArrayList<>(memberIds.size() + 1);
        paramList.add(spaceId);
        paramList.addAll(memberIds);
        int size = memberIds.size();
        List<CollaborationMemberPO> memberPOS = dbExecutor.query(sql, paramList.toArray(), new ResultHandler<List<CollaborationMemberPO>>() {
            @Override
            public List<CollaborationMemberPO> handle(ResultSet rs) throws SQLException {
                List<CollaborationMemberPO> result = new ArrayList<>(size);
                while (rs.next()) {
                    CollaborationMemberPO memberPO = new CollaborationMemberPO();
                    memberPO.setId(rs.getString("FID"));
                    memberPO.setSpaceId(rs.getString("FSPACEID"));
                    memberPO.setMemberId(rs.getString("FMEMBERID"));
                    memberPO.setMemberType(rs.getString("FMEMBERTYPE"));
                    memberPO.setCollaborationRoleType(rs.getInt("FCOLLABORATONROLETYPE"));
                    result.add(memberPO);
                }
                return result;
            }
        });
        return memberPOS;
    }

    /**
     * The same userId is bound to both the creator and modifier columns; the modified time is not
     * changed by this statement.
     */
    public void updateSpaceUserIdById(String userId, String spaceId) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[3];
        int idx = 0;
        params[idx++] = userId;
        params[idx++] = userId;
        params[idx++] = spaceId;
        String sql = "UPDATE T_ABI_COLLABORATION_SPACE SET FCREATORID = ?, FMODIFIERID = ?"
                + " WHERE FID = ? ";
        dbExecutor.execute(sql, params);
    }

    /**
     * Moves every member row of the space that has role type 2 to the new member id, leaving the
     * space table's FCREATORID to updateSpaceUserIdById.
     */
    public void updateSpaceCreatorById(String spaceId, String memberId) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[2];
        int idx = 0;
        params[idx++] = memberId;
        params[idx++] = spaceId;
        String sql = "UPDATE T_ABI_COLLABORATION_MEMBER SET FMEMBERID = ?"
                + " WHERE FSPACEID = ? AND FCOLLABORATONROLETYPE = 2";
        dbExecutor.execute(sql, params);
    }

    public void deleteUserSpaceMemberIdById(String spaceId, String memberId)
            throws AbstractIntegratedException, SQLException {
        // Only the user's own row is removed, never a role row and never a row with role type 2.
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? AND FMEMBERID = ?"
                + " AND FMEMBERTYPE = '0' AND FCOLLABORATONROLETYPE <> 2";
        dbExecutor.execute(sql, new Object[] {spaceId, memberId});
    }

    /**
     * key : spaceId
     */
    public Map<String, List<HandOverRecordVO>> getSpaceHandOverRecord(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT T1.FFROMUSERID, T1.FTOUSERID, T1.FCREATETIME, T2.FOPERATIONID, T2.FSOURCEID"
                + " FROM T_ABI_HO_OPERATION T1 LEFT JOIN T_ABI_HO_SOURCE T2 ON T1.FID = T2.FOPERATIONID"
                + " WHERE T1.FCREATETIME >= ? AND T1.FCREATETIME <= ?"
                + " AND (T1.FFROMUSERID = ? OR T1.FTOUSERID = ?)"
                + " AND T2.FSOURCETYPE = ? "
                + " ORDER BY T1.FCREATETIME ASC";
        // The window runs from DateUtils.getTimeMin(now) up to now; the same userId is bound twice
        // so records where the user was either sender or receiver match.
        Date now = new Date();
        Date todayMin = DateUtils.getTimeMin(now);
        List<Object> params = new ArrayList<>(4);
        params.add(todayMin);
        params.add(now);
        params.add(userId);
        params.add(userId);
        params.add(SourceTypeEnum.COLLABORATION_SPACE.getSourceType());
        Map<String, List<HandOverRecordVO>> spaceToHandOverRecordVOS = dbExecutor
                .query(sql, params.toArray(), new ResultHandler<Map<String, List<HandOverRecordVO>>>() {
                    @Override
                    public Map<String, List<HandOverRecordVO>> handle(ResultSet rs) throws SQLException {
                        // Records are grouped by FSOURCEID into lists created on first sight;
                        // because the SQL sorts by create time ascending, each list is in time
                        // order.
                        Map<String, List<HandOverRecordVO>> spaceToHandOverRecordVOS = new HashMap<>(8);
                        while (rs.next()) {
                            String spaceId = rs.getString("FSOURCEID");
                            HandOverRecordVO handOverRecord = new HandOverRecordVO();
                            handOverRecord.setFromUserId(rs.getString("FFROMUSERID"));
                            handOverRecord.setToUserId(rs.getString("FTOUSERID"));
                            // The create time is stored as epoch milliseconds.
                            handOverRecord.setCreateTime(rs.getTimestamp("FCREATETIME").getTime());
                            handOverRecord.setSourceId(spaceId);
                            List<HandOverRecordVO> handOverRecordVOS = spaceToHandOverRecordVOS.get(spaceId);
                            if (handOverRecordVOS == null) {
                                handOverRecordVOS = new ArrayList<>(4);
                                spaceToHandOverRecordVOS.put(spaceId, handOverRecordVOS);
                            }
                            handOverRecordVOS.add(handOverRecord);
                        }
                        return spaceToHandOverRecordVOS;
                    }
                });
        return spaceToHandOverRecordVOS;
    }

    public Map<String, String> getSpaceNameByIds(Set<String> spaceIds) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME FROM T_ABI_COLLABORATION_SPACE WHERE FID IN ";
        // spaceIds must be non-null because size() is called to build the IN list; the ids bind in
        // the set's iteration order, one per placeholder.
        sql = SqlUtil.appendInCondition(sql, spaceIds.size());
        return dbExecutor.query(sql, spaceIds.toArray(), new ResultHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                // Returns id to name for the ids found; ids without a row are absent from the map.
                Map<String, String> spaceNameMap = new HashMap<>(spaceIds.size());
                while (rs.next()) {
                    String spaceId = rs.getString("FID");
                    String spaceName = rs.getString("FNAME");
                    spaceNameMap.put(spaceId, spaceName);
                }
                return spaceNameMap;
            }
        });
    }

}
