/*
 * Reads and writes collaboration spaces, their members, per-user operation log rows, and the
 * subject and resource rows tied to a space, all through a shared IDBExecutor. Each method builds
 * SQL with ? placeholders plus a matching parameter list. Each method that touches the database
 * makes one executor call. Queries turn ResultSet rows into PO objects through anonymous
 * ResultHandler callbacks. Member rows point to a space through FSPACEID, but no delete here
 * cascades, so removing a space, its members, subjects and resources takes separate calls that the
 * caller must order and wrap in any transaction it needs.
 */
package com.dornemex.abi.collaborationspace.dao;

import com.dornemex.abi.collaborationspace.model.BizOperationLogPO;
import com.dornemex.abi.collaborationspace.model.CollaborationMemberPO;
import com.dornemex.abi.collaborationspace.model.CollaborationRoleType;
import com.dornemex.abi.collaborationspace.model.CollaborationSpacePO;
import com.dornemex.abi.collaborationspace.model.MemberType;
import com.dornemex.abi.collaborationspace.model.SortField;
import com.dornemex.abi.collaborationspace.model.SpaceType;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CollaborationSpaceDao {
    /**
     * The only state: the executor set once by the constructor and used by every method. It is not
     * null-checked, so a null executor fails on the first call.
     */
    private IDBExecutor dbExecutor;

    public CollaborationSpaceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void insertCollaborationSpace(CollaborationSpacePO spacePO) throws AbstractIntegratedException, SQLException {
        // The array length and the order of the assignments below must match the eight columns and
        // placeholders of the INSERT; a missing slot binds null instead of failing.
        Object[] params = new Object[8];
        int i = 0;
        params[i++] = spacePO.getId();
        params[i++] = spacePO.getName();
        params[i++] = spacePO.getSpaceType();
        params[i++] = spacePO.getDescription();
        params[i++] = spacePO.getCreatorId();
        params[i++] = spacePO.getCreateTime();
        params[i++] = spacePO.getModifierId();
        // Last slot, so i is not incremented; the index ends at 7 for eight parameters.
        params[i] = spacePO.getModifiedTime();
        dbExecutor.execute("INSERT INTO T_ABI_COLLABORATION_SPACE " +
                        "(FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) " +
                        "VALUES (?,?,?,?,?,?,?,?)",
                params);
    }

    public List<CollaborationSpacePO> queryCollaborationSpace(Set<String> spaceIds,
                                                              SortField sortField,
                                                              boolean isAsc,
                                                              String searchText) throws AbstractIntegratedException, SQLException {
        // A null or empty id set returns an immutable empty list without querying, which avoids
        // building an IN clause with no placeholders; callers must not add to the returned list.
        if(CollectionUtils.isEmpty(spaceIds)) {
            return Collections.emptyList();
        }
        List<Object> params = new ArrayList<>(10);
        String sql = "SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, " +
                "FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_COLLABORATION_SPACE";
        // The IN list is built from the count alone, so the ids are bound right after it in the
        // set's iteration order; they must be the first parameters.
        sql += SqlUtil.appendInCondition(" WHERE FID IN ", spaceIds.size());
        params.addAll(spaceIds);
        if(StringUtils.isNotEmpty(searchText)) {
            // Both columns and the pattern are upper-cased so the match ignores case, and the same
            // pattern is bound twice, once per LIKE.
            sql += " AND (UPPER(FNAME) LIKE ? OR UPPER(FDESCRIPTION) LIKE ?)";
            // Wraps the text for a contains-match, e.g. "sales" becomes "%SALES%".
            searchText = "%" + searchText.toUpperCase() + "%";
            params.add(searchText);
            params.add(searchText);
        }
        if(sortField != null) {
            // The enum constant's name is put into the SQL as the column name, so every SortField
            // constant must exactly match a column of T_ABI_COLLABORATION_SPACE; the direction
            // defaults to DESC when isAsc is false.
            sql += " ORDER BY " + sortField.name() + (isAsc ? " ASC" : " DESC");
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<CollaborationSpacePO>>() {
            @Override
            public List<CollaborationSpacePO> handle(ResultSet rs) throws SQLException {
                List<CollaborationSpacePO> spacePOS = new ArrayList<>(10);
                while (rs.next()) {
                    CollaborationSpacePO spacePO = new CollaborationSpacePO();
                    spacePO.setId(rs.getString("FID"));
                    spacePO.setName(rs.getString("FNAME"));
                    spacePO.setSpaceType(rs.getString("FSPACETYPE"));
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

    public CollaborationSpacePO queryCollaborationSpace(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, " +
                "FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
        // Looks up one space by primary key and returns null when no row matches, unlike the set
        // version, which returns an empty list.
        return this.dbExecutor.query(sql, new Object[]{spaceId}, new ResultHandler<CollaborationSpacePO>() {
            @Override
            public CollaborationSpacePO handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    CollaborationSpacePO spacePO = new CollaborationSpacePO();
                    spacePO.setId(rs.getString("FID"));
                    spacePO.setName(rs.getString("FNAME"));
                    spacePO.setSpaceType(rs.getString("FSPACETYPE"));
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

    public String querySpaceIdByName(String name) throws AbstractIntegratedException, SQLException {
        // Only rows with FSPACETYPE '0' are searched; if several match the name, only the first
        // row the database returns is used, and null means none matched.
        return this.dbExecutor.query("SELECT FID FROM T_ABI_COLLABORATION_SPACE" +
                        " WHERE FSPACETYPE = '0' AND FNAME = ?",
                        new Object[] { name }, new ResultHandler<String>() {
                            @Override
                            public String handle(ResultSet rs) throws SQLException {
                                if(rs.next()) {
                                    return rs.getString("FID");
                                }
                                return null;
                            }
                        });
    }

    /**
     * Updates only the name, description and modifier fields; type, creator and creation time are
     * never changed here.
     */
    public void updateCollaborationSpace(CollaborationSpacePO spacePO, String userId) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[6];
        int i = 0;
        params[i++] = spacePO.getName();
        params[i++] = spacePO.getDescription();
        params[i++] = spacePO.getModifierId();
        params[i++] = spacePO.getModifiedTime();
        params[i++] = spacePO.getId();
        // The creator check is part of the WHERE clause, so a userId that is not the space's
        // creator matches no row and the update changes nothing, without an exception from this
        // method.
        params[i] = userId;
        dbExecutor.execute("UPDATE T_ABI_COLLABORATION_SPACE "
                + "SET FNAME=?, FDESCRIPTION=?, FMODIFIERID=?, FMODIFIEDTIME=? "
                + "WHERE FID = ? AND FCREATORID = ?", params);
    }

    public void deleteCollaborationSpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Removes only the space row; members, subjects, resources and log rows stay unless the
        // other delete methods are called as well.
        dbExecutor.execute("DELETE FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?", new Object[] { spaceId });
    }

    public void insertCollaborationMember(CollaborationMemberPO memberPO) throws AbstractIntegratedException, SQLException {
        Object[] params = new Object[5];
        params[0] = memberPO.getId();
        params[1] = memberPO.getSpaceId();
        params[2] = memberPO.getMemberId();
        params[3] = memberPO.getMemberType();
        params[4] = memberPO.getCollaborationRoleType();
        dbExecutor.execute("INSERT INTO T_ABI_COLLABORATION_MEMBER " +
                        "(FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE) " +
                        "VALUES (?,?,?,?,?)",
                params);
    }

    /**
     * Unlike the single insert, this only declares SQLException; a null or empty list returns at
     * once without calling the executor.
     */
    public void insertCollaborationMembers(List<CollaborationMemberPO> memberPOS) throws SQLException {
        if(CollectionUtils.isEmpty(memberPOS)) {
            return;
        }
        // One inner list per member, with its values in the same order as the five INSERT columns,
        // so every row binds to the same placeholders.
        List<List<Object>> params = new ArrayList<>(memberPOS.size());
        for(int i = 0; i < memberPOS.size(); i++) {
            List<Object> rowData = new ArrayList<>(5);
            CollaborationMemberPO memberPO = memberPOS.get(i);
            rowData.add(memberPO.getId());
            rowData.add(memberPO.getSpaceId());
            rowData.add(memberPO.getMemberId());
            rowData.add(memberPO.getMemberType());
            rowData.add(memberPO.getCollaborationRoleType());
            params.add(rowData);
        }
        dbExecutor.executeBatchInsert("INSERT INTO T_ABI_COLLABORATION_MEMBER " +
                "(FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE) " +
                "VALUES (?,?,?,?,?)", params, -1);
    }

    public void updateMemberRoleType(String spaceId, String memberId, String roleType) throws AbstractIntegratedException, SQLException {
        // Changes the role of one member id in one space; if that id appears with more than one
        // member type, every matching row is updated.
        dbExecutor.execute("UPDATE T_ABI_COLLABORATION_MEMBER " +
                "SET FCOLLABORATONROLETYPE = ? " +
                "WHERE FSPACEID = ? AND FMEMBERID = ?",
                new Object[] { roleType, spaceId, memberId });
    }

    /**
     * Gathers every role the user holds in the space, directly as a type '0' member row matched by
     * user id or through type '1' rows matched by role ids, and keeps the largest numeric role
     * value.
     */
    public CollaborationRoleType queryUserHighestLevelRoleType(String userId, Set<String> roleIds, String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<String> params = new ArrayList<>(10);
        params.add(spaceId);
        // Without role ids only the user's own type '0' rows count, which also avoids an empty IN
        // list.
        if(CollectionUtils.isEmpty(roleIds)) {
            sql += " AND FMEMBERTYPE = '0' AND FMEMBERID = ? ";
            params.add(userId);
        } else {
            sql += " AND ((FMEMBERTYPE = '0' AND FMEMBERID = ?) OR (FMEMBERTYPE = '1' AND FMEMBERID IN ";
            // The IN placeholders are appended to the current SQL, then two parentheses close the
            // IN group and the OR group opened above; parameters are bound as space id, user id,
            // then role ids.
            sql = SqlUtil.appendInCondition(sql, roleIds.size()) + "))";
            params.add(userId);
            params.addAll(roleIds);
        }
        return this.dbExecutor.query(sql, params.toArray(), new ResultHandler<CollaborationRoleType>() {
            @Override
            public CollaborationRoleType handle(ResultSet rs) throws SQLException {
                // The start value -1 is what reaches convertFromValue when no row matches; e.g.
                // rows "1" and "2" give max(-1,1)=1 then max(1,2)=2, so "2" is converted.
                int roleType = -1;
                while (rs.next()) {
                    String fcollaboratonroletype = rs.getString("FCOLLABORATONROLETYPE");
                    // Integer.parseInt throws NumberFormatException if a stored role type is null
                    // or not a decimal integer, which aborts the whole lookup.
                    roleType = Math.max(roleType, Integer.parseInt(fcollaboratonroletype));
                }
                return CollaborationRoleType.convertFromValue(String.valueOf(roleType));
            }
        });
    }

    /**
     * A null memberType returns members of every type; rows are ordered by role type descending,
     * so the highest role value comes first.
     */
    public List<CollaborationMemberPO> queryCollaborationMemberBySpaceId(String spaceId, MemberType memberType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(2);
        params.add(spaceId);
        if(memberType != null) {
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
     * Both filters are optional and combine with AND; the excluded ids are bound after the space
     * id and the optional member type value, in that order.
     */
    public List<CollaborationMemberPO> queryCollaborationMember(String spaceId, Set<String> excludeMemberIds, MemberType memberType) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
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
     * Maps the five member columns of the current row and does not advance the cursor; it is
     * shared by the two space-scoped member queries.
     */
    private CollaborationMemberPO readMemberPO(ResultSet rs) throws SQLException {
        CollaborationMemberPO memberPO = new CollaborationMemberPO();
        memberPO.setId(rs.getString("FID"));
        memberPO.setSpaceId(rs.getString("FSPACEID"));
        memberPO.setMemberId(rs.getString("FMEMBERID"));
        memberPO.setMemberType(rs.getString("FMEMBERTYPE"));
        memberPO.setCollaborationRoleType(rs.getString("FCOLLABORATONROLETYPE"));
        return memberPO;
    }

    /**
     * Returns every space membership the user has, across all spaces, directly or through any of
     * the given role ids, so one space can appear more than once.
     */
    public List<CollaborationMemberPO> queryCollaborationMemberByUser(
            String userId, Set<String> roleIds) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE "
                + "FROM T_ABI_COLLABORATION_MEMBER "
                + "WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)";

        List<Object> params = new ArrayList<>(10);
        params.add(userId);
        if(CollectionUtils.isNotEmpty(roleIds)) {
            // The role ids are bound after the user id, matching the order of the placeholders
            // that follow.
            params.addAll(roleIds);
            sql += SqlUtil.appendInCondition(" OR (FMEMBERTYPE = '1' AND FMEMBERID IN ", roleIds.size());
            sql += ")";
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
                    memberPO.setCollaborationRoleType(rs.getString("FCOLLABORATONROLETYPE"));
                    memberPOS.add(memberPO);
                }
                return memberPOS;
            }
        });
    }

    public List<CollaborationSpacePO> querySpaceByCreatorId(String creatorId) throws AbstractIntegratedException, SQLException {
        // Only id, name and type are selected, so description, times and modifier stay unset in
        // the returned objects; the creator id is filled from the argument instead.
        String sql = "SELECT FID, FNAME, FSPACETYPE " +
                "FROM T_ABI_COLLABORATION_SPACE " +
                "WHERE FCREATORID = ? ORDER BY FCREATETIME DESC";
        return this.dbExecutor.query(sql, new Object[]{creatorId}, new ResultHandler<List<CollaborationSpacePO>>() {
            @Override
            public List<CollaborationSpacePO> handle(ResultSet rs) throws SQLException {
                // A LinkedList makes inserting personal spaces at the head cheap.
                List<CollaborationSpacePO> spacePOs = new LinkedList<>();
                while (rs.next()) {
                    String spaceType = rs.getString("FSPACETYPE");
                    CollaborationSpacePO collaborationSpacePO = new CollaborationSpacePO();
                    collaborationSpacePO.setId(rs.getString("FID"));
                    collaborationSpacePO.setName(rs.getString("FNAME"));
                    collaborationSpacePO.setSpaceType(spaceType);
                    collaborationSpacePO.setCreatorId(creatorId);
                    // personal spaces are listed first
                    if(Objects.equals(spaceType, SpaceType.PERSONAL.getValue())) {
                        // Inserting at index 0 reverses the database order among personal spaces:
                        // rows A (newer) then B (older) give B, A, while other spaces keep
                        // newest-first order after them.
                        spacePOs.add(0, collaborationSpacePO);
                    }else {
                        spacePOs.add(collaborationSpacePO);
                    }
                }
                return spacePOs;
            }
        });
    }

    /**
     * Removes every member row of the space, of every member type and role.
     */
    public void deleteCollaborationMember(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * A null memberType and an empty exclusion set both drop their condition, so with both absent
     * this deletes every member of the space like the one-argument overload.
     */
    public void deleteCollaborationMember(String spaceId, MemberType memberType, Set<String> excludeMemberIds) throws AbstractIntegratedException, SQLException {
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

    public void deleteCollaborationMember(String spaceId, Set<String> memberIds) throws AbstractIntegratedException, SQLException {
        // An empty id set returns without deleting, so it can never widen into a delete of all
        // members.
        if(CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        // Rows whose role type is '2' are kept even when their member id is listed.
        String sql = "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ?  AND FCOLLABORATONROLETYPE <> '2' ";
        sql += SqlUtil.appendInCondition(" AND FMEMBERID IN ", memberIds.size());
        List<Object> params = new ArrayList<>(10);
        params.add(spaceId);
        params.addAll(memberIds);
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * Returns the rows of the space whose member id is in the given collection; null or empty
     * gives an immutable empty list without a query.
     */
    public List<CollaborationMemberPO> queryCollaborationMemberByMemberId(String spaceId, Collection<String> memberIds) throws AbstractIntegratedException, SQLException {
        if(CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptyList();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(memberIds.size());
        String sql = "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE " +
                "FROM T_ABI_COLLABORATION_MEMBER " +
                "WHERE FSPACEID = ?  AND " + builder.build("FMEMBERID");
        List<Object> paramList = new ArrayList<>(memberIds.size() + 1);
        paramList.add(spaceId);
        paramList.addAll(memberIds);
        // The size is copied to a final local for the anonymous handler, where it sets the result
        // list's starting capacity.
        final int size = memberIds.size();
        return this.dbExecutor.query(sql, paramList.toArray(), new ResultHandler<List<CollaborationMemberPO>>() {
            @Override
            public List<CollaborationMemberPO> handle(ResultSet rs) throws SQLException {
                List<CollaborationMemberPO> result = new ArrayList<>(size);
                while (rs.next()) {
                    CollaborationMemberPO memberPO = new CollaborationMemberPO();
                    memberPO.setId(rs.getString("FID"));
                    memberPO.setSpaceId(rs.getString("FSPACEID"));
                    memberPO.setMemberId(rs.getString("FMEMBERID"));
                    memberPO.setMemberType(rs.getString("FMEMBERTYPE"));
                    memberPO.setCollaborationRoleType(rs.getString("FCOLLABORATONROLETYPE"));
                    result.add(memberPO);
                }
                return result;
            }
        });
    }

    /**
     * 删除空间下的主题
     * @param spaceId
     */
    public void deleteSubjectsBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_SUBJECT WHERE FSPACEID=?";
        // The subject rows are removed by space id only; resources keyed by subject id are not
        // touched here.
        this.dbExecutor.execute(sql,new Object[]{spaceId});
    }

    /**
     * 删除空间下的主题目录
     * @param spaceId
     */
    public void deleteSubjectDirectoriesBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=?";
        this.dbExecutor.execute(sql,new Object[]{spaceId});
    }

    /**
     * 删除主题下的资源
     * @param subjectIds
     */
    public void deleteResourcesBySubjectIds(List<String> subjectIds) throws AbstractIntegratedException, SQLException {
        // Null or empty ids return early, which avoids building an IN condition with no
        // placeholders.
        if(CollectionUtils.isEmpty(subjectIds)){
            return;
        }

        InSqlConditionBuilder builder = new InSqlConditionBuilder(subjectIds.size());
        String idInCondition = builder.build("FSubjectID");
        String sql = "DELETE FROM t_abi_resource WHERE " + idInCondition;
        // The subject ids are the only parameters, so their order must match the placeholders the
        // builder produced.
        this.dbExecutor.execute(sql, subjectIds.toArray());
    }

    /**
     * 删除主题下的资源目录
     * @param subjectIds
     */
    public void deleteResourceDirectoriesBySubjectIds(List<String> subjectIds) throws AbstractIntegratedException, SQLException {
        if(CollectionUtils.isEmpty(subjectIds)){
            return;
        }

        InSqlConditionBuilder builder = new InSqlConditionBuilder(subjectIds.size());
        String idInCondition = builder.build("FSubjectID");
        // Same pattern as the resource delete, against the resource directory table; the caller
        // must supply the subject ids, since nothing here reads them from the subject table.
        String sql = "DELETE FROM t_abi_resource_directory WHERE " + idInCondition;
        this.dbExecutor.execute(sql, subjectIds.toArray());
    }

    /**
     * 通过用户ID和业务类型查询用户个性化业务操作记录
     * @param userId 用户ID
     * @param bizType 业务类型
     * @return 用户个性化业务操作记录
     */
    public BizOperationLogPO queryUserBizOperationLog(String userId, String bizType) throws AbstractIntegratedException, SQLException {
        // If several rows share a user and type, only the first row the database returns is
        // mapped.
        return this.dbExecutor.query("SELECT FID, FUSERID, FBIZID, FBIZCONTENT, FBIZTYPE, FOPERATIONTIME" +
                " FROM T_ABI_BIZ_OPERATION_LOG WHERE FUSERID = ? AND FBIZTYPE = ?",
                new Object[]{userId, bizType}, new ResultHandler<BizOperationLogPO>() {
                    @Override
                    public BizOperationLogPO handle(ResultSet rs) throws SQLException {
                        if(rs.next()){
                            BizOperationLogPO logPO = new BizOperationLogPO();
                            logPO.setId(rs.getString("FID"));
                            logPO.setUserId(rs.getString("FUSERID"));
                            logPO.setBizId(rs.getString("FBIZID"));
                            logPO.setBizContent(rs.getString("FBIZCONTENT"));
                            logPO.setBizType(rs.getString("FBIZTYPE"));
                            logPO.setOperationTime(rs.getTimestamp("FOPERATIONTIME"));
                            return logPO;
                        }
                        // null means no row matches, and updateUserBizOperationLog would change
                        // nothing in that case, since it only updates existing rows.
                        return null;
                    }
                });
    }

    /**
     * 插入用户个性化业务操作记录
     * @param logPO 用户个性化业务操作记录
     */
    public void insertUserBizOperationLog(BizOperationLogPO logPO) throws AbstractIntegratedException, SQLException {
        // Slot order must match the six columns of the INSERT below.
        Object[] params = new Object[6];
        params[0] = logPO.getId();
        params[1] = logPO.getUserId();
        params[2] = logPO.getBizId();
        params[3] = logPO.getBizContent();
        params[4] = logPO.getBizType();
        params[5] = logPO.getOperationTime();
        dbExecutor.execute("INSERT INTO T_ABI_BIZ_OPERATION_LOG" +
                        " (FID, FUSERID, FBIZID, FBIZCONTENT, FBIZTYPE, FOPERATIONTIME) VALUES (?,?,?,?,?,?)",
                params);
    }

    /**
     * 更新用户个性化业务操作记录
     * @param spaceId 业务ID
     * @param operationTime 操作时间
     * @param userId 用户ID
     * @param spaceBizType 业务类型
     */
    public void updateUserBizOperationLog(String spaceId, Date operationTime, String userId, String spaceBizType) throws AbstractIntegratedException, SQLException {
        // Updates every row for the user and type, storing the spaceId argument in FBIZID; no row
        // is created when none exists.
        this.dbExecutor.execute("UPDATE T_ABI_BIZ_OPERATION_LOG SET FBIZID = ?, FOPERATIONTIME = ?" +
                " WHERE FUSERID = ? AND FBIZTYPE = ?", new Object[] {spaceId, operationTime, userId, spaceBizType});
    }

    /**
     * 删除用户个性化业务操作记录
     * @param bizId 业务ID
     */
    public void deleteUserBizOperationLogByBizId(String bizId) throws AbstractIntegratedException, SQLException {
        // Only rows with FBIZTYPE '1' whose FBIZID equals the given id are removed, for every
        // user.
        this.dbExecutor.execute("DELETE FROM T_ABI_BIZ_OPERATION_LOG WHERE FBIZID = ? AND FBIZTYPE = '1'",
                new Object[] { bizId });
    }

}
