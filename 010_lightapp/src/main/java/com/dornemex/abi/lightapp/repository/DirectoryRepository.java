/*
 * Reads and writes directory rows, and joins them to analysis, publish, datacenter-link and user
 * tables to answer directory questions. Each query builds SQL around the inherited select prefix
 * and placeholder helpers, then hands it to queryList, query or execute with parameters in
 * placeholder order. getDO, getFields and getFieldValue form the column mapping that those
 * inherited helpers use, so the three must list the same columns. Most reads filter on FISDELETED
 * through convertBoolToString, so deleted rows stay in the table and are hidden by that filter.
 * findAllParentDir instead uses the current context's DB executor directly to walk up to three
 * ancestor levels per directory.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryMergeVo;
import com.dornemex.abi.lightapp.model.analysis.ViewTypeEnum;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectoryRepository extends AbstractRepository<DirectoryDO> {

    /**
     * 根据空间ID（unionId）及删除标记查询目录列表
     *
     * @param unionId
     * @param isDeleted
     * @return
     */
    public List<DirectoryDO> findByUnionIdAndIsDeleted(String unionId, boolean isDeleted) {
        // The unionId argument is bound against the FSPACEID column, not FUNIONID.
        String sql = getSelectedSql() + " WHERE FSPACEID = ? AND FISDELETED = ? ORDER BY FSEQ ASC";
        return queryList(sql, new Object[] { unionId, convertBoolToString(isDeleted) });
    }

    /**
     * 根据空间ID以及空间类型查询目录
     *
     * @param spaceId
     * @param userType
     * @param isDeleted
     * @return
     */
    public List<DirectoryDO> findBySpaceIdAndIsDeleted(String spaceId, String userType, boolean isDeleted) {
        // Parameters bind in the order space id, user type, deleted flag, matching the three
        // placeholders left to right.
        String sql = getSelectedSql() + " WHERE FSPACEID = ? AND FUSERTYPE = ? AND FISDELETED = ? ORDER BY FSEQ ASC";
        return queryList(sql, new Object[] { spaceId, userType, convertBoolToString(isDeleted) });
    }

    /**
     * 根据unionId查询所有目录
     *
     * @param unionId
     * @return
     */
    public List<DirectoryDO> findByUnionId(String unionId) {
        // No FISDELETED filter and no ordering, so logically deleted directories are returned too,
        // in whatever order the database yields.
        String sql = getSelectedSql() + " WHERE FSPACEID = ?";
        return queryList(sql, new Object[] { unionId });
    }
    public List<DirectoryDO> findBySpaceId(String spaceId,String userType) {
        String sql = getSelectedSql() + " WHERE FSPACEID = ?"+" AND FUSERTYPE = ?";
        return queryList(sql, new Object[] { spaceId,userType });
    }
    /**
     * 根据unionId查询目录列表
     *
     * @param unionIds
     * @return
     */
    public List<DirectoryDO> findByUnionIds(List<String> unionIds) {
        // The IN list gets one placeholder per unionId, and the deleted-flag placeholder follows
        // it, so the ids are added to params before the flag.
        String sql = getSelectedSql() + " WHERE FUNIONID IN (" + getQuestionStr(unionIds.size()) + ")"
                + " AND FISDELETED = ? ORDER BY FSEQ ASC";
        List<Object> params = new ArrayList<Object>();
        params.addAll(unionIds);
        params.add(convertBoolToString(false));
        return queryList(sql, params.toArray());
    }

    /**
     * 删除目录 - 逻辑删除
     *
     * @param id
     */
    public void deleteById(long id) {
        // Logical delete: the row stays and only its flag and update time change, so the
        // FISDELETED filters elsewhere hide it.
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ?,FUPDATETIME = ? WHERE FID = ?";
        execute(sql, new Object[] { convertBoolToString(true), new Date(), id });
    }

    /**
     * 批量删除目录列表
     *
     * @param ids
     */
    public void deleteByIds(List<Long> ids) {
        // Here the flag and timestamp placeholders come before the IN list, so they are added
        // first and the ids last; reversing the order would bind ids to the SET columns.
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ?,FUPDATETIME = ? WHERE FID IN ("
                + getQuestionStr(ids.size()) + ")";
        List<Object> params = new ArrayList<Object>();
        params.add(convertBoolToString(true));
        params.add(new Date());
        params.addAll(ids);
        execute(sql, params.toArray());
    }

    /**
     * 判断当前空间下目录名称是否已经存在
     *
     * @param name
     * @param unionId
     * @return
     */
    public int countByNameAndUnionId(String name, String unionId) {
        // Only non-deleted rows with the same FUNIONID and FNAME are counted, so a name freed by a
        // logical delete can be reused.
        String sql = "SELECT COUNT(1) AS FCOUNT FROM " + getTable()
                + " WHERE FUNIONID = ? AND FNAME= ? AND FISDELETED = ?";
        // The getter reads the single aliased FCOUNT column of the one result row.
        return query(sql, new Object[] { unionId, name, convertBoolToString(false) }, new IResultGetter<Integer>() {
            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                return rs.getInt("FCOUNT");
            }
        });
    }

    /**
     * 更新目录特定排序字段
     *
     * @param id
     * @param seq
     */
    public void updateOrder(Long id, Integer seq) {
        // Changes only FSEQ, which the list queries here sort by ascending, and stamps the update
        // time.
        String sql = "UPDATE " + getTable() + " SET FSEQ = ?, FUPDATETIME = ? WHERE FID = ?";
        execute(sql, new Object[] { seq, new Date(), id });
    }

    /**
     * 根据空间id与目录名称，查询目录
     *
     * @return
     */
    public DirectoryDO findByNameAndUnionId(String name, String unionId) {
        // As in findByUnionIdAndIsDeleted, the unionId value is matched against FSPACEID; the
        // single-row query is given a list that may hold several rows sorted by FSEQ.
        String sql = getSelectedSql() + " WHERE FSPACEID = ? AND FNAME = ? AND FISDELETED = ? ORDER BY FSEQ ASC";
        return query(sql, new Object[] { unionId, name, convertBoolToString(false) });
    }

    /**
     * 根据主键查询目录
     *
     * @param id
     * @return
     */
    public DirectoryDO findById(long id) {
        // Returns only a non-deleted directory; a logically deleted id is filtered out by the
        // flag.
        String sql = getSelectedSql() + " WHERE FID = ? AND FISDELETED = ?";
        return query(sql, new Object[] { id, convertBoolToString(false) });
    }

    /**
     * 根据主键查询目录列表
     *
     * @param ids
     * @return
     */
    public Set<DirectoryDO> findByIds(Set<Long> ids) {
        // Results are copied into a HashSet, so the database order is not kept and the set's
        // membership follows DirectoryDO's equality.
        String sql = getSelectedSql() + " WHERE FID IN (" + getQuestionStr(ids.size()) + ")" + " AND FISDELETED = ?";
        List<Object> params = new ArrayList<Object>();
        params.addAll(ids);
        params.add(convertBoolToString(false));
        List<DirectoryDO> result = queryList(sql, params.toArray());
        return new HashSet<DirectoryDO>(result);
    }

    public Set<DirectoryDO> findByParentIds(List<Long> parentIds) {
        // Finds the direct, non-deleted children of all given parents in one query, one level deep
        // only.
        String sql = getSelectedSql() + " WHERE FPARENTID IN (" + getQuestionStr(parentIds.size()) + ")"
                + " AND FISDELETED = ?";
        List<Object> params = new ArrayList<Object>();
        params.addAll(parentIds);
        params.add(convertBoolToString(false));
        List<DirectoryDO> result = queryList(sql, params.toArray());
        return new HashSet<DirectoryDO>(result);
    }

    /**
     * 查询出当前空间已经被授权过的空间分析，并以目录的维度展示
     *
     * @param unionId
     * @return
     */
    public List<DirectoryDO> findAuthorizedDO(String unionId) {
        // Selects directories holding at least one analysis published to unionId; the WHERE on
        // P.FUNIONID drops analyses with no matching publish row, and FSPACEID != unionId leaves
        // out the space's own directories.
        String sql = new StringBuilder().append(getSelectedSql("D"))
                .append(" WHERE D.FID IN (SELECT A.FDIRECTORYID FROM ")
                .append("t_abi_app_analysis").append(" A LEFT JOIN ")
                .append("t_abi_app_permpublish")
                .append(" P ON A.FID = P.FANALYSISID WHERE P.FUNIONID = ?)")
                .append(" AND D.FISDELETED = ? AND D.FSPACEID != ? ORDER BY D.FSEQ ASC").toString();
        // unionId is bound twice, once for the publish subquery and once for the own-space
        // exclusion, with the deleted flag between them.
        return queryList(sql, new Object[] { unionId, convertBoolToString(false), unionId });
    }

    /**
     * 清理空目录
     *
     * @param ids
     */
    public void deleteEmptyDir(Set<Long> ids) {
        // A physical DELETE, unlike deleteById: the row is removed when no non-deleted analysis
        // points at it, so a directory whose analyses are all logically deleted counts as empty.
        String sql = new StringBuilder().append("DELETE FROM ").append(getTable()).append(" WHERE FID IN (")
                .append(getQuestionStr(ids.size())).append(") AND FID NOT IN  (SELECT FDIRECTORYID FROM ")
                .append("t_abi_app_analysis").append(" WHERE FDIRECTORYID IN (")
                .append(getQuestionStr(ids.size())).append(") AND FISDELETED = ?)").toString();
        // The ids fill two IN lists, the outer one and the subquery one, so they are added twice
        // before the single deleted flag.
        List<Object> params = new ArrayList<Object>();
        params.addAll(ids);
        params.addAll(ids);
        params.add(convertBoolToString(false));
        execute(sql, params.toArray());
    }

    /**
     * 查询出某一空间下所有空目录
     *
     * @param unionIds
     * @return
     */
    public List<Long> findEmptyDirectory(Set<String> unionIds) {
        List<Object> params = new ArrayList<Object>();
        params.addAll(unionIds);
        params.add(convertBoolToString(false));
        // The LEFT JOIN with B.FID IS NULL keeps directories with no analysis row at all; any
        // analysis row, deleted or not, makes a directory non-empty here, which is stricter than
        // deleteEmptyDir.
        String sql = new StringBuilder().append("SELECT A.FID FROM ").append(getTable()).append(" A LEFT JOIN ")
                .append("t_abi_app_analysis").append(" B ON A.FID = B.FDIRECTORYID ")
                .append(" WHERE A.FSPACEID IN (").append(getQuestionStr(unionIds.size()))
                .append(") AND B.FID IS NULL AND A.FISDELETED = ?").toString();

        // Only the FID column is read, giving a list of directory ids.
        return queryList(sql, params.toArray(), new IResultGetter<Long>() {

            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FID");
            }
        });
    }

    /**
     * 查询出未设置默认数据中心的目录
     *
     * @param unionIds
     * @return
     */
    public List<Object[]> findByUnionIdsAndDefaultDatacenterId(Set<String> unionIds) {
        List<Object> params = new ArrayList<Object>();
        params.addAll(unionIds);
        params.add(convertBoolToString(false));
        // The LEFT JOIN with B.FDATACENTERID IS NULL keeps non-deleted directories that have no
        // datacenter link row.
        String sql = new StringBuilder().append("SELECT A.FID, A.FUNIONID FROM ").append(getTable()).append(" A")
                .append(" LEFT JOIN ").append("t_abi_app_dir_dc_r")
                .append(" B ON A.FID = B.FDIRECTORYID")
                .append(" WHERE A.FUNIONID IN (").append(getQuestionStr(unionIds.size()))
                .append(") AND B.FDATACENTERID IS NULL AND A.FISDELETED = ?").toString();

        return queryList(sql, params.toArray(), new IResultGetter<Object[]>() {

            @Override
            public Object[] getResult(ResultSet rs) throws SQLException {
                // Each row becomes a two-element array: index 0 is the Long id and index 1 is the
                // String FUNIONID.
                Object[] result = new Object[2];
                result[0] = rs.getLong("FID");
                result[1] = rs.getString("FUNIONID");
                return result;
            }
        });
    }

    /**
     * params starts as a copy of the set so the IN list comes first; the deleted-flag parameter is
     * appended only when its placeholder is appended, keeping the counts matched.
     */
    public List<DirectoryDO> findDirByUnionIds(Set<String> unionIds, boolean isIgnoreDeleted) {
        List<Object> params = new ArrayList<Object>(unionIds);
        String sql = getSelectedSql() + " WHERE FUNIONID IN (" + getQuestionStr(unionIds.size()) + ")";
        if (!isIgnoreDeleted) {
            sql = sql + " AND FISDELETED = ?";
            params.add(convertBoolToString(false));
        }
        sql = sql + " ORDER BY FSEQ ASC";
        return queryList(sql, params.toArray());
    }

    /**
     * 统计该空间下的目录数目，包含已删除的
     * 
     * @param unionId
     * @return
     */
    public int countByUnionIdIgnoreIsDeleted(String unionId) {
        // Counts every row for the unionId, deleted or not, since no FISDELETED condition is
        // added.
        String sql = "SELECT COUNT(1) AS FCOUNT FROM " + getTable() + " WHERE FUNIONID = ?";
        return query(sql, new Object[] { unionId }, new IResultGetter<Integer>() {
            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                return rs.getInt("FCOUNT");
            }
        });
    }

    public List<DirectoryDO> findByDatacenterIdAndUnionId(long datacenterId, String unionId) {
        // INNER JOIN keeps only directories linked to the given datacenter; there is no deleted
        // filter, so logically deleted directories appear as well.
        String sql = new StringBuilder().append(getSelectedSql("A")).append(" INNER JOIN ")
                .append("t_abi_app_dir_dc_r").append(" B")
                .append(" ON A.FID = B.FDIRECTORYID")
                .append(" WHERE B.FDATACENTERID = ? AND A.FSPACEID = ?").toString();
        return queryList(sql, new Object[] { datacenterId, unionId });
    }

    @Override
    protected DirectoryDO getDO(ResultSet rs) throws SQLException {
        DirectoryDO directoryDO = new DirectoryDO();
        directoryDO.setId(rs.getLong("FID"));
        directoryDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        directoryDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        directoryDO.setName(rs.getString("FNAME"));
        directoryDO.setSeq(rs.getInt("FSEQ"));
        // The stored flag is turned back to a boolean with convertStringToBool, the reverse of
        // convertBoolToString used on write.
        directoryDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        directoryDO.setUnionId(rs.getString("FUNIONID"));
        directoryDO.setSpaceId(rs.getString("FSPACEID"));
        directoryDO.setUserType(rs.getString("FUSERTYPE"));
        directoryDO.setParentId(rs.getLong("FPARENTID"));
        return directoryDO;
    }

    @Override
    protected String[] getFields() {
        // These names must match both the columns read in getDO and the keys in getFieldValue.
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FNAME", "FSEQ", "FISDELETED", "FUNIONID", "FSPACEID",
                "FUSERTYPE", "FPARENTID" };
    }

    @Override
    protected Map<String, Object> getFieldValue(DirectoryDO objDO) {
        // Maps each column in getFields to the DO value; the deleted flag is stored in its string
        // form.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FNAME", objDO.getName());
        result.put("FSEQ", objDO.getSeq());
        result.put("FISDELETED", convertBoolToString(objDO.isDeleted()));
        result.put("FUNIONID", objDO.getUnionId());
        result.put("FSPACEID", objDO.getSpaceId());
        result.put("FUSERTYPE", objDO.getUserType());
        result.put("FPARENTID", objDO.getParentId());
        return result;
    }

    @Override
    protected String getTable() {
        // The table name comes from TableHelper for DirectoryDO, so every query here uses that one
        // table.
        return TableHelper.getTableName(DirectoryDO.class);
    }

    
    /**
     * 获取数据中心下的目录
     * @param dataCenterUUID 数据中心UUID
     * @param excludeEmpty 为true时，只获取非空目录
     * @param isQingRpt 为true时只统计报表类分析，为false时排除报表类分析，为null时不区分
     * @return 目录列表
     */
    public List<DirectoryMergeVo> findAllUserDir(String dataCenterUUID, boolean excludeEmpty, Boolean isQingRpt) {
        // The inner query finds non-deleted directories linked to the datacenter with this UUID;
        // the outer query joins the owner user by FUNIONID for FEXTERNALUSERTYPE and sorts by
        // FSEQ. The deleted flag is written into the SQL as a literal, so dataCenterUUID is the
        // only bound parameter.
        String sql = new StringBuilder()
            .append("SELECT D.FID, D.FCREATETIME, D.FUPDATETIME, D.FNAME, D.FSEQ, D.FISDELETED, D.FUNIONID, D.FPARENTID, U.FEXTERNALUSERTYPE")
            .append(" FROM (")
            .append(" SELECT D.FID, D.FCREATETIME, D.FUPDATETIME, D.FNAME, D.FSEQ, D.FISDELETED, D.FUNIONID, D.FPARENTID")
            .append("   FROM")
            .append("   (")
			.append(" SELECT FID 	 FROM " + "t_abi_app_datacenter")
			.append(" WHERE FDATACENTERUUID = ?")
            .append(" ) DC LEFT JOIN " + "t_abi_app_dir_dc_r" + " DR ON DC.FID = DR.FDATACENTERID")
            .append(" INNER JOIN " + getTable() + " D ON DR.FDIRECTORYID = D.FID")
            .append("   WHERE D.FISDELETED = '" + convertBoolToString(false) + "'")
            .append(" #analysisSql#")
            .append(" ) D LEFT JOIN t_abi_app_user U ON D.FUNIONID = U.FUNIONID ORDER BY D.FSEQ ASC ").toString();
        // The #analysisSql# marker is always replaced, either by an extra IN condition or by an
        // empty string, before the query runs.
        if(excludeEmpty){
            String analysisSql = "AND D.FID IN (SELECT FDIRECTORYID FROM t_abi_app_analysis T WHERE T.FISDELETED = '" + convertBoolToString(false) + "'";
            // Example: excludeEmpty true and isQingRpt TRUE keeps directories with a non-deleted
            // analysis whose FVIEWTYPE equals the RPT value; FALSE requires a non-RPT analysis;
            // null adds no view-type condition.
            if(Boolean.TRUE == isQingRpt){
                analysisSql = analysisSql + " AND T.FVIEWTYPE = '" + ViewTypeEnum.RPT.toPersistance() + "' ";
            }else if(Boolean.FALSE == isQingRpt){
                analysisSql = analysisSql + " AND T.FVIEWTYPE <> '" + ViewTypeEnum.RPT.toPersistance() + "' ";
            }
            // Closes the parenthesis opened by the IN subquery at the start of analysisSql.
            analysisSql = analysisSql + ")";
            sql = sql.replace("#analysisSql#", analysisSql);
        } else {
            sql = sql.replace("#analysisSql#", "");
        }
        return queryList(sql, new Object[] { dataCenterUUID }, new IResultGetter<DirectoryMergeVo>() {
            @Override
            public DirectoryMergeVo getResult(ResultSet rs) throws SQLException {
                DirectoryMergeVo directoryMergeVo = new DirectoryMergeVo();
                directoryMergeVo.setId(rs.getLong("FID"));
                // The directory's own id is also registered as its first merged dir id.
                directoryMergeVo.addDirId(String.valueOf(directoryMergeVo.getId()));
                directoryMergeVo.setCreateTime(rs.getTimestamp("FCREATETIME"));
                directoryMergeVo.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
                directoryMergeVo.setName(rs.getString("FNAME"));
                directoryMergeVo.setSeq(rs.getInt("FSEQ"));
                directoryMergeVo.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
                directoryMergeVo.setUnionId(rs.getString("FUNIONID"));
                // FPARENTID is read as a string and parsed only when not blank, so a NULL parent
                // leaves parentId unset.
                String fparentid = rs.getString("FPARENTID");
                if (StringUtils.isNotBlank(fparentid)) {
                    directoryMergeVo.setParentId(Long.parseLong(fparentid));
                }
                directoryMergeVo.setExternalUserType(rs.getString("FEXTERNALUSERTYPE"));
                return directoryMergeVo;
            }
        });
    }
    
    /**
     * 获取父目录
     * @param dirIds 目录id集合
     * @return 父目录列表
     */
    public List<DirectoryMergeVo> findAllParentDir(Set<Long> dirIds) {
        // 表DirectoryDO最多四级，通过自连接处理
        String sql = new StringBuilder()
           .append(" SELECT T0.FID AS FID0, T0.FCREATETIME AS FCREATETIME0, T0.FUPDATETIME AS FUPDATETIME0, T0.FNAME AS FNAME0, T0.FSEQ AS FSEQ0, T0.FISDELETED AS FISDELETED0, T0.FUNIONID AS FUNIONID0, T0.FPARENTID AS FPARENTID0, ")
           .append(" T1.FID AS FID1, T1.FCREATETIME AS FCREATETIME1, T1.FUPDATETIME AS FUPDATETIME1, T1.FNAME AS FNAME1, T1.FSEQ AS FSEQ1, T1.FISDELETED AS FISDELETED1, T1.FUNIONID AS FUNIONID1, T1.FPARENTID AS FPARENTID1, ")
           .append(" T2.FID AS FID2, T2.FCREATETIME AS FCREATETIME2, T2.FUPDATETIME AS FUPDATETIME2, T2.FNAME AS FNAME2, T2.FSEQ AS FSEQ2, T2.FISDELETED AS FISDELETED2, T2.FUNIONID AS FUNIONID2, T2.FPARENTID AS FPARENTID2, ")
           .append(" T3.FID AS FID3, T3.FCREATETIME AS FCREATETIME3, T3.FUPDATETIME AS FUPDATETIME3, T3.FNAME AS FNAME3, T3.FSEQ AS FSEQ3, T3.FISDELETED AS FISDELETED3, T3.FUNIONID AS FUNIONID3, T3.FPARENTID AS FPARENTID3, ")
           .append(" U.FEXTERNALUSERTYPE ")
           .append(" FROM ")
           .append(getTable()).append(" T0 ")
           .append(" LEFT JOIN ").append(getTable()).append(" T1 ON T0.FPARENTID = T1.FID ")
           .append(" LEFT JOIN ").append(getTable()).append(" T2 ON T1.FPARENTID = T2.FID ")
           .append(" LEFT JOIN ").append(getTable()).append(" T3 ON T2.FPARENTID = T3.FID ")
           .append(" LEFT JOIN t_abi_app_user U ON T0.FUNIONID = U.FUNIONID ")
           .append(" WHERE T0.FID IN ").toString();
        // SqlUtil appends the IN condition sized to dirIds, and the set's array supplies one value
        // per placeholder.
        sql = SqlUtil.appendInCondition(sql, dirIds.size());
        // Uses the executor bound to the current context directly, not the inherited queryList
        // helpers.
        IDBExecutor dbExecutor = ContextManager.getCurrentDBExecutor();
        try {
            // A failure inside the query or the handler is wrapped in a RuntimeException, so
            // callers need not handle a checked exception.
            return dbExecutor.query(sql, dirIds.toArray(), new ResultHandler<List<DirectoryMergeVo>>() {
               @Override
               public List<DirectoryMergeVo> handle(ResultSet rs) throws SQLException {
                   List<DirectoryMergeVo> resList = new ArrayList<DirectoryMergeVo>(8);
                   // 最多有四级目录
                   while (rs.next()) {
                       // Each row is read as levels 0 to 3: the directory itself, then its parent,
                       // grandparent and great-grandparent from the T1 to T3 aliases.
                       for (int i = 0; i <= 3; i++) {
                           DirectoryMergeVo directoryMergeVo = new DirectoryMergeVo();
                           // getLong gives 0 when a level's FID is NULL because the self-join
                           // found no ancestor.
                           long id = rs.getLong("FID" + i);
                           directoryMergeVo.setId(id);
                           directoryMergeVo.addDirId(String.valueOf(directoryMergeVo.getId()));
                           directoryMergeVo.setCreateTime(rs.getTimestamp("FCREATETIME" + i));
                           directoryMergeVo.setUpdateTime(rs.getTimestamp("FUPDATETIME" + i));
                           directoryMergeVo.setName(rs.getString("FNAME" + i));
                           directoryMergeVo.setSeq(rs.getInt("FSEQ" + i));
                           directoryMergeVo.setDeleted(convertStringToBool(rs.getString("FISDELETED" + i)));
                           directoryMergeVo.setUnionId(rs.getString("FUNIONID" + i));
                           // Every level gets the external user type of the level 0 directory's
                           // owner, since U is joined on T0.FUNIONID only.
                           directoryMergeVo.setExternalUserType(rs.getString("FEXTERNALUSERTYPE"));
                           String fparentid = rs.getString("FPARENTID" + i);
                           if (StringUtils.isNotBlank(fparentid)) {
                               directoryMergeVo.setParentId(Long.parseLong(fparentid));
                           }
                           // The list is not deduplicated, so an ancestor shared by several
                           // requested directories is added once per row that reaches it.
                           resList.add(directoryMergeVo);
                           // 父目录为0表示已到顶级目录
                           if ("0".equals(fparentid)) {
                               // Example: directory 30 with parent 20 whose parent is 0 adds
                               // entries 30 and 20 and then stops; the loop stops early only when
                               // the parent column reads "0", otherwise all four levels are added.
                               break;
                           } 
                       }
                   }
                   return resList;
               }
               
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    
}
