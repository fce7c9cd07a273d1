/*
 * Stores and reads the per-layout operation permission rows of T_ABI_PUB_OPER_PERMISSIONS, each
 * row holding a publish id, a type and a "no operation" integer value. Every method goes through
 * the one IDBExecutor given to the constructor, using SQL from PublishOperPermissonsSqlContant or
 * built inline. Writes are a batch insert with a freshly generated id per row, and a delete of all
 * rows of one layout. Reads either return rows as-is, filter them by whether the user can see the
 * layout, or group them into a nested map keyed by layout id and then type.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 布局操作权限 dao，实现真实的数据库交互 主要保存布局操作权限操作布局服务数据库
 */
public class PublishOperPermissionsDao {

    /**
     * Shared by every method; no method opens connections itself, so transactions and connection
     * handling are whatever this executor does.
     */
    private IDBExecutor dbExecutor;

    public PublishOperPermissionsDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 插入布局操作权限 pojo
     * @param publishOperPermissionsPOList 必须存在
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public void insertList(List<PublishOperPermissionsPO> publishOperPermissionsPOList)
            throws AbstractIntegratedException, SQLException {
        // An empty list returns before any id is generated or any statement is sent.
        if (CollectionUtils.isEmpty(publishOperPermissionsPOList)) {
            return;
        }

        int count = publishOperPermissionsPOList.size();
        List<Object[]> paramsContentList = new ArrayList<>(count);
        for (PublishOperPermissionsPO publishOperPermissionsPO : publishOperPermissionsPOList) {
            // Slot order must match the column list of INSERT_PUB_OPER_PERMISSIONS: FID,
            // FPUBLISHID, FTYPE, FNOOPERAUTHVALUE.
            Object[] paramsContents = new Object[4];
            // A new id is requested from the executor for each row, keyed by the table name, so
            // any id already set on the PO is ignored.
            String fid = dbExecutor.genStringId(PublishOperPermissonsSqlContant.T_ABI_PUB_OPER_PERMISSIONS);
            paramsContents[0] = fid;
            paramsContents[1] = publishOperPermissionsPO.getPublishId();
            paramsContents[2] = publishOperPermissionsPO.getType();
            paramsContents[3] = publishOperPermissionsPO.getNoOperAuthValue();
            paramsContentList.add(paramsContents);
        }
        // All rows go out as one batch of the same statement, one parameter array per PO, in list
        // order.
        dbExecutor.executeBatch(PublishOperPermissonsSqlContant.INSERT_PUB_OPER_PERMISSIONS, paramsContentList);
    }

    /**
     * 删除布局操作权限 pojo
     * @param publishId 必须存在
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public void deleteByPublishId(String publishId) throws AbstractIntegratedException, SQLException {
        // Removes every type row of the layout at once; callers that replace permissions run this
        // before insertList.
        dbExecutor.execute(PublishOperPermissonsSqlContant.DELETE_PUB_OPER_BY_PUBLISHID, new Object[] {publishId});
    }

    /**
     * 基于布局id加载操作权限信息
     * @param publishId 必须存在
     * @return 布局id对应的操作权限信息
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public List<PublishOperPermissionsPO> loadPubOperByPubId(String publishId) throws AbstractIntegratedException,
            SQLException {
        // No visibility check here: every row of the layout is returned, whoever asks.
        return dbExecutor.query(PublishOperPermissonsSqlContant.QUERY_PUB_OPER_BY_PUBLISHID, new Object[] {publishId},
            new ResultHandler<List<PublishOperPermissionsPO>>() {
                @Override
                public List<PublishOperPermissionsPO> handle(ResultSet rs) throws SQLException {
                    List<PublishOperPermissionsPO> resultList = new ArrayList<>(16);
                    while (rs.next()) {
                        PublishOperPermissionsPO publishOperPermissionsPO = new PublishOperPermissionsPO();
                        publishOperPermissionsPO.setPublishId(rs.getString("FPUBLISHID"));
                        publishOperPermissionsPO.setType(rs.getString("FTYPE"));
                        // getInt returns 0 when the column is SQL NULL, so a missing value reads
                        // as 0, not as an absent one.
                        publishOperPermissionsPO.setNoOperAuthValue(rs.getInt("FNOOPERAUTHVALUE"));
                        resultList.add(publishOperPermissionsPO);
                    }
                    return resultList;
                }
            });
    }

    /**
     * 基于布局id加载操作权限信息
     * @param publishId 必须存在
     * @param userId 必须存在
     * @param roleIds 必须存在
     * @return 布局id对应的操作权限信息
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public List<PublishOperPermissionsPO> loadPubOperByPubId(String publishId, String userId, Set<String> roleIds)
            throws AbstractIntegratedException, SQLException {
        // 仅返回用户有权看到的布局的操作权限
        String sql = "SELECT T1.FPUBLISHID, T1.FTYPE, T1.FNOOPERAUTHVALUE FROM T_ABI_PUB_OPER_PERMISSIONS T1 "
                + "LEFT JOIN T_ABI_PUBLISH T2 ON T1.FPUBLISHID = T2.FID "
                + "WHERE T1.FPUBLISHID = ? AND (T2.FOWNERID = ? OR EXISTS (SELECT 1 FROM T_ABI_PERMPUBLISH T3 "
                + "WHERE T1.FPUBLISHID = T3.FPUBLISHID AND (T3.FTYPE = '2' OR T3.FTYPE = '3' OR (T3.FTYPE = '0' AND T3.FVIEWERID = ?)";

        // Parameters must line up with the placeholders in order: publish id, owner check user id,
        // type '0' viewer user id, then each role id.
        List<Object> params = new ArrayList<>(10);
        params.add(publishId);
        params.add(userId);
        // The same user id is bound twice, once for the owner test and once for the type '0'
        // viewer test.
        params.add(userId);

        // With no roles the type '1' clause is left out entirely, so only ownership and the other
        // types can make a row visible.
        if (CollectionUtils.isNotEmpty(roleIds)) {
            sql += SqlUtil.appendInCondition(" OR (T3.FTYPE = '1' AND T3.FVIEWERID IN ", roleIds.size());
            // This closes the parenthesis opened by the role clause itself; the three closed below
            // belong to the base query.
            sql += ")";
            params.addAll(roleIds);
        }
        // Closes, innermost first, the type OR group, the EXISTS subquery and the AND group opened
        // after the publish id test.
        sql += ")))";
        // A row is returned only if the layout's owner is the user, or T_ABI_PERMPUBLISH has a
        // matching row of type '2' or '3' (any viewer), type '0' for this user, or type '1' for
        // one of the roles. Because the join is a LEFT JOIN, a missing layout row leaves FOWNERID
        // null and only the EXISTS test can pass.
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<PublishOperPermissionsPO>>() {
            @Override
            public List<PublishOperPermissionsPO> handle(ResultSet rs) throws SQLException {
                List<PublishOperPermissionsPO> resultList = new ArrayList<>(16);
                while (rs.next()) {
                    PublishOperPermissionsPO publishOperPermissionsPO = new PublishOperPermissionsPO();
                    publishOperPermissionsPO.setPublishId(rs.getString("FPUBLISHID"));
                    publishOperPermissionsPO.setType(rs.getString("FTYPE"));
                    publishOperPermissionsPO.setNoOperAuthValue(rs.getInt("FNOOPERAUTHVALUE"));
                    resultList.add(publishOperPermissionsPO);
                }
                return resultList;
            }
        });
    }

    /**
     * 加载布局以及其所有的父布局的权限值，做并集
     * @param publishPO publishPO
     * @param isContainSelf 是否包含布局自身
     * @param userId userId
     * @param roleIds 角色id集合
     * @return 返回权限信息
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public List<PublishOperPermissionsPO> loadAllParentNoOperAuthValueUnion(PublishPO publishPO, boolean isContainSelf,
            String userId, Set<String> roleIds) throws AbstractIntegratedException, SQLException {
        // Collects the ids to query: the layout itself when asked for, then each id of the
        // comma-separated parent path in path order; e.g. id "c", path "a,b", isContainSelf true
        // gives [c, a, b].
        List<String> publishIdList = new ArrayList<>(16);
        if (isContainSelf) {
            publishIdList.add(publishPO.getId());
        }
        if (StringUtils.isNotEmpty(publishPO.getParentPublishIdFullPath())) {
            String[] parentPublishIds = publishPO.getParentPublishIdFullPath().split(",");
            for (String parentPublishId : parentPublishIds) {
                publishIdList.add(parentPublishId);
            }
        }

        // A layout with no parent path and isContainSelf false has nothing to query, so an empty
        // list is returned without touching the database.
        if (CollectionUtils.isEmpty(publishIdList)) {
            return new ArrayList<>(16);
        }

        List<String> params = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder(
                "SELECT T1.FPUBLISHID, T1.FTYPE, T1.FNOOPERAUTHVALUE FROM T_ABI_PUB_OPER_PERMISSIONS T1");
        sql.append(" LEFT JOIN T_ABI_PUBLISH T3 ON T1.FPUBLISHID = T3.FID");
        sql.append(" WHERE T1.FPUBLISHID IN(?");
        // Writes one placeholder per collected id; the first is already in the opening "IN(?".
        for (int i = 1; i < publishIdList.size(); i++) {
            sql.append(",?");
        }
        params.addAll(publishIdList);
        // 需要过滤查看者
        sql.append(
                ") AND (T3.FOWNERID = ? OR EXISTS (SELECT 1 FROM T_ABI_PERMPUBLISH T2 WHERE T1.FPUBLISHID = T2.FPUBLISHID AND (T2.FTYPE = '2' OR T2.FTYPE = '3' OR "
                        + "(T2.FTYPE = '0' AND T2.FVIEWERID = ?) ");
        // Two bindings of the same user id, for the owner test and for the type '0' viewer test;
        // e.g. 3 layout ids and 2 roles bind 3 + 2 + 2 = 7 values in that order.
        params.add(userId);
        params.add(userId);

        if (CollectionUtils.isNotEmpty(roleIds)) {
            // The role clause is only added when roles exist, with one placeholder per role and
            // its own two closing parentheses for the IN list and the clause.
            sql.append(" OR (T2.FTYPE = '1' AND T2.FVIEWERID IN (?");
            for (int i = 1; i < roleIds.size(); i++) {
                sql.append(",?");
            }
            sql.append("))");
            params.addAll(roleIds);
        }
        // Closes the type OR group, the EXISTS subquery and the group begun by "AND (" after the
        // IN list.
        sql.append(")))");
        // Rows are returned one per visible layout and type, in database order; values from
        // different layouts are not merged here, so combining them is left to the caller.
        return dbExecutor.query(sql.toString(), params.toArray(), new ResultHandler<List<PublishOperPermissionsPO>>() {
            @Override
            public List<PublishOperPermissionsPO> handle(ResultSet rs) throws SQLException {
                List<PublishOperPermissionsPO> resultList = new ArrayList<>(16);
                while (rs.next()) {
                    PublishOperPermissionsPO publishOperPermissionsPO = new PublishOperPermissionsPO();
                    publishOperPermissionsPO.setPublishId(rs.getString("FPUBLISHID"));
                    publishOperPermissionsPO.setType(rs.getString("FTYPE"));
                    publishOperPermissionsPO.setNoOperAuthValue(rs.getInt("FNOOPERAUTHVALUE"));
                    resultList.add(publishOperPermissionsPO);
                }
                return resultList;
            }
        });
    }

    /**
     * 根据布局id，加载布局和其操作权限类型映射
     * @param ids 布局id集合，不能为空
     * @return 返回布局和其操作权限类型映射，key为布局id，value中，key为布局操作权限类型，value为禁止权限值
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public Map<String, Map<String, Integer>> loadPublishOperPermissionInfo(List<String> ids)
            throws AbstractIntegratedException, SQLException {

        // The caller must pass at least one id: the first placeholder is always written, so an
        // empty list would leave it without a value.
        StringBuilder sql = new StringBuilder(
                "SELECT FPUBLISHID,FTYPE,FNOOPERAUTHVALUE FROM T_ABI_PUB_OPER_PERMISSIONS WHERE FPUBLISHID IN ( ?");
        for (int i = 1; i < ids.size(); i++) {
            sql.append(",?");
        }
        sql.append(")");

        return dbExecutor.query(sql.toString(), ids.toArray(),
            new ResultHandler<Map<String, Map<String, Integer>>>() {
                @Override
                public Map<String, Map<String, Integer>> handle(ResultSet rs) throws SQLException {
                    Map<String, Map<String, Integer>> resultMap = new HashMap<>();
                    while (rs.next()) {
                        String publishId = rs.getString("FPUBLISHID");
                        String type = rs.getString("FTYPE");
                        int noOperAuthValue = rs.getInt("FNOOPERAUTHVALUE");
                        // The inner map is made the first time a layout id is seen; layouts with
                        // no rows get no key at all.
                        if (resultMap.get(publishId) == null) {
                            resultMap.put(publishId, new HashMap<>());
                        }
                        // If one layout has two rows of the same type, the later row read replaces
                        // the earlier value.
                        resultMap.get(publishId).put(type, noOperAuthValue);
                    }
                    return resultMap;
                }
            });
    }

    /**
     * 基于布局id加载定时推送操作权限信息
     * @param publishId 必须存在
     * @return 布局id对应的定时推送操作权限信息
     * @throws AbstractIntegratedException 会抛出集成平台定义异常
     */
    public List<PublishOperPermissionsPO> loadTimedPushPermissionInfo(String publishId)
            throws AbstractIntegratedException, SQLException {
        // The query reaches permission rows whose publish id is an email configuration id, found
        // through send log rows of the given layout.
        String sql = PublishOperPermissonsSqlContant.LOAD_EMAIL_PUSH_PERMISSION_INFO;
        Object[] param = new Object[1];
        param[0] = publishId;
        return dbExecutor.query(sql, param, new ResultHandler<List<PublishOperPermissionsPO>>() {

            @Override
            public List<PublishOperPermissionsPO> handle(ResultSet rs) throws SQLException {
                // Rows are keyed by configuration id in the table, but each PO gets the layout id
                // passed in, so callers see them under that layout.
                List<PublishOperPermissionsPO> publishOperPermissionsPOS = new ArrayList<>(1);
                while (rs.next()) {
                    String fType = rs.getString("ftype");
                    // The value is read as a string and parsed, so a NULL or non-numeric value
                    // makes Integer.parseInt throw NumberFormatException.
                    int fNooperAuthValue = Integer.parseInt(rs.getString("fnooperauthvalue"));
                    PublishOperPermissionsPO publishOperPermissionsPO = new PublishOperPermissionsPO();
                    publishOperPermissionsPO.setNoOperAuthValue(fNooperAuthValue);
                    publishOperPermissionsPO.setPublishId(publishId);
                    publishOperPermissionsPO.setType(fType);
                    publishOperPermissionsPOS.add(publishOperPermissionsPO);
                }
                return publishOperPermissionsPOS;
            }
        });
    }
}
