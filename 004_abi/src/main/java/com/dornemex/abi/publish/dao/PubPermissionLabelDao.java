/*
 * Stores and queries permission labels for a space, along with four related sets of rows: the
 * users and roles each label targets, the per-scene operate settings of each label, and the
 * publish and snapshot rows that refer to a label. All of this goes through one IDBExecutor given
 * at construction. Each database method builds a SQL string and a parameter list in the same order
 * as the placeholders it appends. IN lists are sized through SqlUtil.appendInCondition, and
 * optional AND clauses are added only for non-null filters. Rows are mapped in anonymous
 * ResultHandler instances. Methods taking a list of label ids return an empty result, or do
 * nothing, for an empty list without running a query.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.OperatePermission;
import com.dornemex.abi.publish.model.PermLabelRefPublish;
import com.dornemex.abi.publish.model.PermissionLabelPO;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no state besides the executor and starts no transaction itself. Multi-table work, such as
 * removing a label and everything keyed by it, is only as atomic as the executor or the caller
 * makes it.
 */
public class PubPermissionLabelDao {

    /**
     * 数据库执行器
     */
    private IDBExecutor dbExecutor;

    /**
     * Takes the executor that every method below uses.
     */
    public PubPermissionLabelDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 查询当前空间所有权限标签
     * @param sceneType 场景
     * @param spaceId
     * @return 当前空间所拥有的所有标签信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<PermissionLabelPO> loadPermLabels(SceneType sceneType, String spaceId) throws AbstractIntegratedException, SQLException {
        // Holds the space id and then, when a scene is given, the scene name, in the order the
        // clauses are appended.
        List<Object> params = new ArrayList<>(2);
        String sql = "SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATETIME, T1.FCREATORID, T1.FSPACEID, T1.FMODIFIERID, T1.FMODIFYTIME " +
                " FROM T_ABI_PUBLISH_PERM_LABEL T1 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T2 ON T1.FID = T2.FPERMLABELID " +
                " WHERE T1.FSPACEID = ?";
        params.add(spaceId);
        // The scene test is on the joined operate table. With a scene, only labels having at least
        // one operate row for that scene are returned. With null, labels with no operate rows
        // still appear through the LEFT JOIN, and DISTINCT folds the one row per operate entry
        // back to one row per label.
        if (sceneType != null) {
            sql += " AND T2.FSCENETYPE = ?";
            params.add(sceneType.name());
        }

        // Newest labels come first.
        sql += " ORDER BY T1.FCREATETIME DESC";

        // Each row becomes one PermissionLabelPO with all seven columns set, modifier id and
        // modify time included.
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<PermissionLabelPO>>() {
            @Override
            public List<PermissionLabelPO> handle(ResultSet rs) throws SQLException {
                List<PermissionLabelPO> permLabels = new ArrayList<>(10);
                while (rs.next()) {
                    PermissionLabelPO permLabel = new PermissionLabelPO();
                    permLabel.setLabelId(rs.getString("FID"));
                    permLabel.setLabelName(rs.getString("FNAME"));
                    permLabel.setCreatTime(rs.getTimestamp("FCREATETIME"));
                    permLabel.setCreatorId(rs.getString("FCREATORID"));
                    permLabel.setSpaceId(rs.getString("FSPACEID"));
                    permLabel.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
                    permLabel.setModifierId(rs.getString("FMODIFIERID"));
                    permLabels.add(permLabel);
                }
                return permLabels;
            }
        });
    }

    /**
     * 根据id加载标签信息
     * @param permLabelId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public PermissionLabelPO loadPermLabelById(String permLabelId) throws AbstractIntegratedException, SQLException {
        List<String> permLabelIds = new ArrayList<>(1);
        permLabelIds.add(permLabelId);
        // Delegates to the list query. Returns null when the id matches no row, and the first row
        // if several do.
        List<PermissionLabelPO> permissionLabelPOS =  this.loadPermLabelByIds(permLabelIds);
        return CollectionUtils.isEmpty(permissionLabelPOS) ? null : permissionLabelPOS.get(0);
    }

    /**
     * 加载标签信息
     * @param permLabelIds 标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @return 标签信息列表
     */
    public List<PermissionLabelPO> loadPermLabelByIds(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyList();
        }
        // Each id binds to one placeholder in list order, so the count given to appendInCondition
        // must equal the array length.
        Object[] params = permLabelIds.toArray();
        // Reads only the creation columns, so modifier id and modify time stay unset on the
        // returned objects, unlike loadPermLabels. There is no ORDER BY: rows need not follow the
        // order of permLabelIds, and ids with no row are simply absent.
        String sql = "SELECT FID, FNAME, FCREATETIME, FCREATORID, FSPACEID FROM T_ABI_PUBLISH_PERM_LABEL WHERE FID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        return dbExecutor.query(sql, params, new ResultHandler<List<PermissionLabelPO>>() {
            @Override
            public List<PermissionLabelPO> handle(ResultSet rs) throws SQLException {
                List<PermissionLabelPO> permissionLabelPOS = new ArrayList<>(10);
                while (rs.next()) {
                    PermissionLabelPO permLabel = new PermissionLabelPO();
                    permLabel.setLabelId(rs.getString("FID"));
                    permLabel.setLabelName(rs.getString("FNAME"));
                    permLabel.setCreatTime(rs.getTimestamp("FCREATETIME"));
                    permLabel.setCreatorId(rs.getString("FCREATORID"));
                    permLabel.setSpaceId(rs.getString("FSPACEID"));
                    permissionLabelPOS.add(permLabel);
                }
                return permissionLabelPOS;
            }
        });
    }


    /**
     * 根据id加载标签名称
     * @param permLabelIds 标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @return 标签id - 标签名称映射表
     */
    public Map<String, String> loadPermLabelNameByIds(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyMap();
        }
        Object[] params = permLabelIds.toArray();
        String sql = "SELECT FID, FNAME, FCREATETIME, FCREATORID, FSPACEID FROM T_ABI_PUBLISH_PERM_LABEL WHERE FID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        return dbExecutor.query(sql, params, new ResultHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                // Keyed by label id. An id with no row gets no entry, so the map can have fewer
                // keys than the ids passed in.
                Map<String, String> permLabelNameMap = new HashMap<>(16);
                while (rs.next()) {
                    String id = rs.getString("FID");
                    String name = rs.getString("FNAME");
                    permLabelNameMap.put(id, name);
                }
                return permLabelNameMap;
            }
        });
    }

    /**
     * 根据标签名称和所属空间id，获取标签ID
     * @param permLabelName
     * @param spaceId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String loadPermLabelIdByName(final String permLabelName, final String spaceId) throws AbstractIntegratedException, SQLException {
        // Order matches the two placeholders: name first, then space.
        Object[] params = {permLabelName, spaceId};
        return dbExecutor.query(
                "SELECT FID FROM T_ABI_PUBLISH_PERM_LABEL WHERE FNAME = ? AND FSPACEID = ? ",
                params, new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        // Only the first row is read, so if a name occurs twice in one space the
                        // returned id depends on database row order. Null means no label has that
                        // name in the space.
                        if (rs.next()) {
                            return rs.getString("FID");
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * 根据所属空间id，获取标签ID列表
     * @param spaceId 所属空间id
     * @return 标签ID列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<String> loadPermLabelIdBySpaceId(final String spaceId) throws AbstractIntegratedException, SQLException {
        // Same join as loadPermLabels but without a scene filter. DISTINCT over the label's own
        // columns leaves one row per label even when it has several operate rows, so each id is
        // listed once.
        return dbExecutor.query(
                "SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATETIME, T1.FCREATORID, T1.FSPACEID, T1.FMODIFIERID, T1.FMODIFYTIME " +
                        " FROM T_ABI_PUBLISH_PERM_LABEL T1 LEFT JOIN T_ABI_PUBLISH_PERM_OPERATE T2 ON T1.FID = T2.FPERMLABELID " +
                        " WHERE T1.FSPACEID = ?",
                new Object[] {spaceId},
                new ResultHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> permLabelIds = new ArrayList<>(10);
                        while (rs.next()) {
                            permLabelIds.add(rs.getString("FID"));
                        }
                        return permLabelIds;
                    }
                }
        );
    }

    /**
     * 将权限标签写入数据库
     * @param permissionLabel 权限标签对象
     */
    public void insertPermissionLabel(PermissionLabelPO permissionLabel) throws AbstractIntegratedException, SQLException {
        // Positions must follow the INSERT column list: id, name, creator, create time, space,
        // modifier, modify time. Swapping two getters here would store values in the wrong columns
        // without any error when their types match.
        Object[] params = new Object[7];
        int i = 0;
        params[i++] = permissionLabel.getLabelId();
        params[i++] = permissionLabel.getLabelName();
        params[i++] = permissionLabel.getCreatorId();
        params[i++] = permissionLabel.getCreatTime();
        params[i++] = permissionLabel.getSpaceId();
        params[i++] = permissionLabel.getModifierId();
        params[i] = permissionLabel.getModifyTime();
        dbExecutor.execute(
                "INSERT INTO T_ABI_PUBLISH_PERM_LABEL(FID, FNAME, FCREATORID, FCREATETIME, FSPACEID, FMODIFIERID, FMODIFYTIME) VALUES(?,?,?,?,?,?,?) ",
                params
        );
    }

    /**
     * 更新权限标签
     * @param permissionLabel 权限标签对象
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void updatePermissionLabel(PermissionLabelPO permissionLabel) throws AbstractIntegratedException, SQLException {
        // Three SET values first, then the label id for the WHERE clause. Creator, creation time
        // and space are never changed by this update.
        Object[] params = new Object[4];
        int i = 0;
        params[i++] = permissionLabel.getLabelName();
        params[i++] = permissionLabel.getModifierId();
        params[i++] = permissionLabel.getModifyTime();
        params[i] = permissionLabel.getLabelId();
        dbExecutor.execute(
                "UPDATE T_ABI_PUBLISH_PERM_LABEL SET FNAME=?, FMODIFIERID=?, FMODIFYTIME=? WHERE FID = ? ",
                params);
    }

    /**
     * 删除权限标签
     * @param permLabelIds 权限标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deletePermissionLabel(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        // Removes only the label rows. Targets, operate settings, and publish and snapshot
        // references keyed by these ids live in other tables. They are removed by
        // deleteTargetsByLabelIds, deleteOperatePermByLabelIds, deletePublishReference and
        // deleteSnapReference.
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        String delSql = "DELETE FROM T_ABI_PUBLISH_PERM_LABEL WHERE FID IN ";
        delSql = SqlUtil.appendInCondition(delSql, permLabelIds.size());
        Object[] params = permLabelIds.toArray(new Object[permLabelIds.size()]);
        dbExecutor.execute(delSql, params);
    }

    /**
     * 删除发布信息对这些权限标签的引用
     * @param permLabelIds 权限标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deletePublishReference(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        // Only rows of type '4' are removed, the same type that countRefPublish and loadRefPublish
        // match against a label id. Rows of other types with an equal viewer id are left alone.
        String delSql = "DELETE FROM T_ABI_PERMPUBLISH WHERE FTYPE = '4' AND FVIEWERID IN  ";
        delSql = SqlUtil.appendInCondition(delSql, permLabelIds.size());
        Object[] params = permLabelIds.toArray(new Object[permLabelIds.size()]);
        dbExecutor.execute(delSql, params);
    }


    /**
     * 根据权限标签id加载该标签与权限对象的关系列表
     * @param permLabelId 权限标签id
     * @return 该标签与权限对象的关联列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<PermissionLabelTarget> loadTargetsByLabelId(final String permLabelId) throws AbstractIntegratedException, SQLException {
        // FPERMLABELID is not selected. Every returned target is given the id passed in, which the
        // WHERE clause guarantees it matches.
        Object[] params = {permLabelId};
        return dbExecutor.query("SELECT FID, FTARGETID, FTARGETTYPE FROM T_ABI_PUBLISH_PERM_TARGET WHERE FPERMLABELID = ? ",
                params, new ResultHandler<List<PermissionLabelTarget>>() {
                    @Override
                    public List<PermissionLabelTarget> handle(ResultSet rs) throws SQLException {
                        List<PermissionLabelTarget> labelTargets = new ArrayList<>(10);
                        while (rs.next()) {
                            PermissionLabelTarget labelTarget = new PermissionLabelTarget();
                            labelTarget.setId(rs.getString("FID"));
                            labelTarget.setTargetId(rs.getString("FTARGETID"));
                            // getInt turns a SQL NULL into 0, and 0 is the target type the
                            // permission queries below compare with a user id.
                            labelTarget.setTargetType(rs.getInt("FTARGETTYPE"));
                            labelTarget.setPermLabelId(permLabelId);
                            labelTargets.add(labelTarget);
                        }
                        return labelTargets;
                    }
                });
    }

    /**
     * 根据权限标签id加载该权限标签与权限对象的关系列表
     * @param permLabelIds 权限标签id列表
     * @return 加载权限对象信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<PermissionLabelTarget> loadTargetsByLabelIds(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyList();
        }
        String sql = "SELECT FID, FPERMLABELID, FTARGETID, FTARGETTYPE FROM T_ABI_PUBLISH_PERM_TARGET WHERE FPERMLABELID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        // Unlike the single-id version, this reads FPERMLABELID from each row, so targets of
        // different labels in one result can be told apart.
        return dbExecutor.query(sql, permLabelIds.toArray(), new ResultHandler<List<PermissionLabelTarget>>() {
            @Override
            public List<PermissionLabelTarget> handle(ResultSet rs) throws SQLException {
                List<PermissionLabelTarget> labelTargets = new ArrayList<>(10);
                while (rs.next()) {
                    PermissionLabelTarget labelTarget = new PermissionLabelTarget();
                    labelTarget.setId(rs.getString("FID"));
                    labelTarget.setPermLabelId(rs.getString("FPERMLABELID"));
                    labelTarget.setTargetId(rs.getString("FTARGETID"));
                    labelTarget.setTargetType(rs.getInt("FTARGETTYPE"));
                    labelTargets.add(labelTarget);
                }
                return labelTargets;
            }
        });
    }

    /**
     * 列出权限标签其中，拥有对应场景配置的权限标签id
     * @param permLabelIds 待查的权限标签id列表
     * @param sceneType 场景
     * @return 拥有对应场景权限配置的标签id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<String> loadAvailablePermLabelIds(List<String> permLabelIds, SceneType sceneType) throws AbstractIntegratedException, SQLException {
        // Returns the subset of permLabelIds that have operate rows: for the given scene, or for
        // any scene when it is null. DISTINCT lists each id once however many operate types it
        // has. Example: ids [a, b, c], where a has a Dashboard row and b only a Square row, gives
        // [a] for Dashboard and [a, b] for null.
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyList();
        }
        String sql = "SELECT DISTINCT FPERMLABELID FROM T_ABI_PUBLISH_PERM_OPERATE WHERE FPERMLABELID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        // Id placeholders come first and the scene last, matching the order in which the clauses
        // are appended.
        List<Object> params = new ArrayList<>(10);
        params.addAll(permLabelIds);
        if (sceneType != null) {
            sql += " AND FSCENETYPE = ?";
            params.add(sceneType.name());
        }

        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> availableIds = new ArrayList<>(10);
                while (rs.next()) {
                    availableIds.add(rs.getString("FPERMLABELID"));
                }
                return availableIds;
            }
        });
    }

    /**
     * 批量写入权限标签与权限对象的关系
     * @param labelTargets 权限标签与权限对象的关系列表
     * @throws SQLException
     */
    public void insertPermLabelTargets(List<PermissionLabelTarget> labelTargets) throws SQLException {
        if (CollectionUtils.isEmpty(labelTargets)) {
            return;
        }
        // One row list per target, in column order. Ids are taken as given and not generated here,
        // so each target needs its own FID before the call.
        List<List<Object>> params = new ArrayList<>(labelTargets.size());
        for (int i = 0; i < labelTargets.size(); i++) {
            List<Object> rowData = new ArrayList<>(4);
            PermissionLabelTarget labelTarget = labelTargets.get(i);
            rowData.add(labelTarget.getId());
            rowData.add(labelTarget.getPermLabelId());
            rowData.add(labelTarget.getTargetId());
            rowData.add(labelTarget.getTargetType());
            params.add(rowData);
        }
        dbExecutor.executeBatchInsert(
                "INSERT INTO T_ABI_PUBLISH_PERM_TARGET(FID, FPERMLABELID, FTARGETID, FTARGETTYPE) VALUES(?,?,?,?) ",
                params, -1);
    }

    /**
     * 根据权限标签id删除对应标签与权限对象的关系
     * @param permLabelId 权限标签id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteTargetsByLabelId(String permLabelId) throws AbstractIntegratedException, SQLException {
        List<String> permLabelIds = new ArrayList<>(1);
        permLabelIds.add(permLabelId);
        // Wraps the single id in a list so that the list version builds and runs the statement.
        this.deleteTargetsByLabelIds(permLabelIds);
    }

    /**
     * 根据权限标签id删除对应标签与权限对象的关系
     * @param permLabelIds 权限标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteTargetsByLabelIds(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        String sql = "DELETE FROM T_ABI_PUBLISH_PERM_TARGET WHERE FPERMLABELID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        Object[] params = permLabelIds.toArray(new Object[permLabelIds.size()]);
        dbExecutor.execute(sql, params);
    }

    /**
     * 批量写入权限标签对应的权限配置
     * @param operatePermissions 权限类型对象列表
     * @throws SQLException
     */
    public void insertOperatePermissions(List<OperatePermission> operatePermissions) throws SQLException {
        if (CollectionUtils.isEmpty(operatePermissions)) {
            return;
        }
        // Columns are bound in the order id, label id, scene type, operate type, no-permission
        // value. The stored scene string is what the scene filters in this class compare with
        // SceneType.name(), so only rows stored in that form are found by them.
        List<List<Object>> params = new ArrayList<>(operatePermissions.size());
        for (int i = 0; i < operatePermissions.size(); i++) {
            List<Object> rowData = new ArrayList<>(5);
            OperatePermission operatePermission = operatePermissions.get(i);
            rowData.add(operatePermission.getId());
            rowData.add(operatePermission.getPermLabelId());
            rowData.add(operatePermission.getSceneType());
            rowData.add(operatePermission.getOperateType());
            rowData.add(operatePermission.getNoPermValue());
            params.add(rowData);
        }
        dbExecutor.executeBatchInsert(
                "INSERT INTO T_ABI_PUBLISH_PERM_OPERATE(FID, FPERMLABELID, FSCENETYPE, FOPERATETYPE, FNOPERMVALUE) VALUES(?,?,?,?,?) ",
                params, -1);
    }

    /**
     * 根据权限标签id列表，加载对应的权限配置，不考虑权限对象的过滤
     * @param permLabelIds 权限标签id列表
     * @return 权限类型对象列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<OperatePermission> loadOperatePermission(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        // Null scene, user and roles skip every optional filter, so all operate rows of the given
        // labels come back.
        return this.loadOperatePermission(permLabelIds, null, null, null);
    }

    /**
     * 根据权限标签id列表，加载对应的权限配置，当指定场景、用户和用户所属角色id列表后，将只取出对应的配置
     * @param permLabelIds 权限标签id列表
     * @param sceneType 待查看的场景
     * @param authUserId 待查看的用户id
     * @param authRoleIds 用户所属角色id列表
     * @return 权限类型对象列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<OperatePermission> loadOperatePermission(List<String> permLabelIds,
                                                         SceneType sceneType,
                                                         String authUserId,
                                                         Set<String> authRoleIds) throws AbstractIntegratedException, SQLException {
        if(CollectionUtils.isEmpty(permLabelIds)){
            return Collections.emptyList();
        }
        int size = permLabelIds.size();
        // Bound in clause order: label ids, then the scene name if given, then the user id, then
        // the role ids.
        List<String> params = new ArrayList<>(10);
        String sql = "SELECT T.FID, T.FPERMLABELID, T.FSCENETYPE, T.FOPERATETYPE, T.FNOPERMVALUE FROM T_ABI_PUBLISH_PERM_OPERATE T " +
                      "WHERE T.FPERMLABELID IN ";
        sql = SqlUtil.appendInCondition(sql, size);
        params.addAll(permLabelIds);
        if (sceneType != null) {
            sql += " AND T.FSCENETYPE = ? ";
            params.add(sceneType.name());
        }

        // The EXISTS filter is added only when a user or roles are given. It keeps an operate row
        // only if its label has a target matching the user (type 0) or one of the roles (type 1).
        // Example: ids [a, b], scene Dashboard, user u, roles {r1, r2} bind [a, b, "Dashboard", u,
        // r1, r2], with roles in the set's iteration order.
        if (StringUtils.isNotEmpty(authUserId) || CollectionUtils.isNotEmpty(authRoleIds)) {
            sql += " AND EXISTS (SELECT 1 FROM T_ABI_PUBLISH_PERM_TARGET T2 " +
                    "WHERE T.FPERMLABELID = T2.FPERMLABELID AND (";
            // Records whether the user term was written, so the role term is joined with OR only
            // when something precedes it. With roles alone, the group starts directly with the
            // role term.
            boolean hasAuthUser = false;
            if (StringUtils.isNotEmpty(authUserId)) {
                sql +=  "(T2.FTARGETTYPE = 0 AND T2.FTARGETID = ?)";
                params.add(authUserId);
                hasAuthUser = true;
            }
            if (CollectionUtils.isNotEmpty(authRoleIds)) {
                sql += (hasAuthUser? " OR ": "") + "(T2.FTARGETTYPE = 1 AND T2.FTARGETID IN ";
                sql = SqlUtil.appendInCondition(sql, authRoleIds.size()) + ")";
                params.addAll(authRoleIds);
            }
            // Closes both the inner OR group and the EXISTS subquery opened above; both openings
            // happen together in the branch, so the two closings must stay together.
            sql += "))";
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<OperatePermission>>() {
            @Override
            public List<OperatePermission> handle(ResultSet rs) throws SQLException {
                List<OperatePermission> operatePermissions = new ArrayList<>(10);
                while (rs.next()) {
                    OperatePermission operatePermission = new OperatePermission();
                    operatePermission.setId(rs.getString("FID"));
                    operatePermission.setPermLabelId(rs.getString("FPERMLABELID"));
                    operatePermission.setOperateType(rs.getInt("FOPERATETYPE"));
                    operatePermission.setSceneType(rs.getString("FSCENETYPE"));
                    // getInt yields 0 for a NULL column.
                    operatePermission.setNoPermValue(rs.getInt("FNOPERMVALUE"));
                    operatePermissions.add(operatePermission);
                }
                return operatePermissions;
            }
        });
    }

    /**
     * 将外部标签输出的权限进行一次位运算后输出
     * @param operatePerms 待运算的权限类型对象
     * @return 进行位运算后的不具有权限的类型-权限值映射表
     */
    public Map<String, Integer> loadOperPermFromPermLabel(List<OperatePermission> operatePerms, SceneType sceneType) {
        // Keys are operate types written as decimal strings, and entries of other scenes are
        // skipped. When several entries share a type, their no-permission values are combined with
        // bitwise AND, so a bit stays set only if every matching entry sets it. Example: type 3
        // with values 6 (110) and 3 (011) gives {"3": 2}.
        Map<String, Integer> noOperAuthValueMap = new HashMap<>(16);
        // operatePerms must be non-null and each entry must have a scene type, or the loop throws
        // NullPointerException. sceneType is dereferenced only inside the loop, so an empty list
        // returns an empty map even with a null scene.
        for (int i = 0; i< operatePerms.size(); i++) {
            OperatePermission operatePerm = operatePerms.get(i);
            if (operatePerm.getSceneType().equals(sceneType.name())) {
                String operateType = Integer.toString(operatePerm.getOperateType());
                int noOperAuthValue = operatePerm.getNoPermValue();
                if (noOperAuthValueMap.containsKey(operateType)) {
                    noOperAuthValue &= noOperAuthValueMap.get(operateType);
                }
                noOperAuthValueMap.put(operateType, noOperAuthValue);
            }
        }
        return noOperAuthValueMap;
    }

    /**
     * 删除权限标签对应的权限配置
     * @param permLabelId 权限标签id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteOperatePermByLabelId(String permLabelId) throws AbstractIntegratedException, SQLException {
        List<String> permLabelIds = new ArrayList<>(1);
        permLabelIds.add(permLabelId);
        // Wraps the single id in a list so that the list version builds and runs the statement.
        this.deleteOperatePermByLabelIds(permLabelIds);
    }

    /**
     * 删除权限标签id列表对应的权限配置
     * @param permLabelIds 权限标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteOperatePermByLabelIds(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        String sql = "DELETE T_ABI_PUBLISH_PERM_OPERATE WHERE FPERMLABELID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        Object[] params = permLabelIds.toArray(new Object[permLabelIds.size()]);
        dbExecutor.execute(sql, params);
    }

    /**
     * 校验指定的权限标签中，是否包含指定场景、指定用户或其所属角色的，相应权限
     * @param sceneType 当前场景
     * @param userId 待校验的用户
     * @param userRoleIds 待校验的用户所属的角色id列表
     * @param permLabelId 权限标签id
     * @return 是否拥有查看权限
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public boolean checkPermission(SceneType sceneType, String userId, Set<String> userRoleIds, String permLabelId) throws AbstractIntegratedException, SQLException {
        // A missing scene, user or label id answers false without a query. A null or empty role
        // set only drops the role term.
        if (sceneType == null || userId == null || permLabelId == null) {
            return false;
        }
        // The parenthesis opened here is closed after the optional role term. Bind order is label
        // id, user id, role ids, scene name. Example: label L, user u, roles {r1}, scene Square
        // binds [L, u, r1, "Square"].
        String sql = "SELECT 1 FROM T_ABI_PUBLISH_PERM_TARGET T1 WHERE T1.FPERMLABELID = ? AND ((T1.FTARGETTYPE = 0 AND T1.FTARGETID = ?) ";
        List<String> params = new ArrayList<>(10);
        params.add(permLabelId);
        params.add(userId);
        if (CollectionUtils.isNotEmpty(userRoleIds)) {
            sql += " OR (T1.FTARGETTYPE = 1 AND T1.FTARGETID IN ";
            sql = SqlUtil.appendInCondition(sql, userRoleIds.size()) + ") ";
            params.addAll(userRoleIds);
        }
        // Besides a matching target, the label needs at least one operate row for the scene. A
        // label that reaches the user but is configured only for other scenes answers false.
        sql += ") AND EXISTS (SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE T2 " +
                " WHERE T2.FPERMLABELID = T1.FPERMLABELID AND T2.FSCENETYPE = ?)";
        params.add(sceneType.name());
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // True if any row matches; the row contents are not read.
                return rs.next();
            }
        });
    }

    /**
     * 校验指定的权限标签id，是否能在指定的场景下使用
     * @param sceneType 校验的场景
     * @param permLabelId 校验的权限标签id
     * @return 当前场景下，是否能够使用该权限标签
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public boolean checkPermissionAvailable(SceneType sceneType, String permLabelId) throws AbstractIntegratedException, SQLException {
        if (sceneType == null || permLabelId == null) {
            return false;
        }
        // True when the label has at least one operate row for the scene, whatever its targets
        // are.
        String sql = "SELECT 1 FROM T_ABI_PUBLISH_PERM_OPERATE WHERE FPERMLABELID = ? AND FSCENETYPE = ? ";
        String[] params = {permLabelId, sceneType.name()};
        return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next();
            }
        });
    }

    /**
     * 统计权限标签引用的发布信息数量
     * @param permLabelId 权限标签id
     * @param searchText 查询的过滤词
     * @param publishToType 查询的发布信息类型
     * @param sceneType 查询的场景类型
     * @return 发布信息的统计数量
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public int countRefPublish(String permLabelId, String searchText, Integer publishToType, SceneType sceneType) throws AbstractIntegratedException, SQLException {
        // Counts publish rows that a type '4' permission row links to the label id. The filters
        // below repeat those in loadRefPublish, so the count covers the same rows that method
        // returns without paging.
        String sql = "SELECT COUNT(1) AS PUBLISHINFOCOUNT FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_SASCHEMA T2 ON T1.FID = T2.FBIZTAG " +
                " WHERE T1.FID IN (SELECT FPUBLISHID FROM T_ABI_PERMPUBLISH T3 WHERE T3.FTYPE = '4' AND T3.FVIEWERID = ? )";
        List<Object> params = new ArrayList<>(10);
        params.add(permLabelId);
        if (StringUtils.isNotEmpty(searchText)) {
            // For type '2' rows with names longer than 36 characters, the last 36 characters are
            // cut before matching, so a search cannot hit that tail. Matching ignores case because
            // both sides are upper-cased. Example: searchText "ab" binds "%AB%".
            sql += " AND (CASE WHEN T1.FTYPE = '2' AND LENGTH(T1.FNAME) > 36 THEN UPPER(SUBSTRING(T1.FNAME, 1, LENGTH(T1.FNAME) - 36)) ELSE UPPER(T1.FNAME) END) LIKE ? ";
            params.add("%" + searchText.toUpperCase() +"%");
        }
        if (publishToType != null) {
            sql += " AND T1.FTYPE = ?";
            // The publish type is bound as its decimal string, e.g. 2 becomes "2", matching how
            // FTYPE is compared with string literals in this query.
            params.add(publishToType.toString());
        }
        if (sceneType != null) {
            // Dashboard is recognised by the publish source alone. Every other scene excludes
            // dashboard and extreport sources and filters on the schema source instead, binding
            // "0" for Longer and "1" for any other scene. That test is on the LEFT JOINed schema
            // table, so publishes without a schema row drop out for non-Dashboard scenes.
            if (sceneType == SceneType.Dashboard) {
                sql += " AND T1.FSOURCE = ?";
                PublishSourceEnum sourceEnum = PublishSourceEnum.dashboard;
                params.add(sourceEnum.name());
            } else {
                sql += " AND T1.FSOURCE NOT IN ('dashboard', 'extreport') AND T2.FSOURCE = ?";
                String schemaType = sceneType == SceneType.Longer? "0" : "1";
                params.add(schemaType);
            }
        }
        return dbExecutor.query(
                sql,
                params.toArray(),
                new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        // COUNT returns one row; the 0 fallback only covers an empty result set.
                        if (rs.next()) {
                            return rs.getInt("PUBLISHINFOCOUNT");
                        }
                        return 0;
                    }
                }
        );
    }

    /**
     * 加载哪些发布元数据，引用了当前的权限标签
     * @param permLabelId 权限标签id
     * @param searchText 查询的过滤词
     * @param publishToType 查询的发布信息类型
     * @param sceneType 查询的场景类型
     * @param sortField 排序字段 目前仅支持 "NAME", "CREATETIME"
     * @param isDesc 是否逆序
     * @param pageSize 分页-每页数量
     * @param offSet 分页参数
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<PermLabelRefPublish> loadRefPublish(final String permLabelId, String searchText, Integer publishToType, SceneType sceneType,
                                                    String sortField, boolean isDesc,
                                                    Integer pageSize, Integer offSet) throws AbstractIntegratedException, SQLException {
        // Paging is applied only when both values are given, written as TOP pageSize,offSet in
        // that order. If either is null, every matching row is returned.
        String topSql = "";
        if (pageSize != null && offSet != null) {
            topSql = "TOP " + pageSize + "," +offSet;
        }
        String sql = "SELECT " + topSql +
                " T1.FID, T1.FNAME, T1.FTYPE, T1.FPATH, T1.FCREATETIME, T1.FSOURCE, T2.FSOURCE AS FSCHEMATYPE FROM T_ABI_PUBLISH T1 LEFT JOIN T_ABI_SASCHEMA T2 ON T1.FID = T2.FBIZTAG " +
                " WHERE T1.FID IN (SELECT FPUBLISHID FROM T_ABI_PERMPUBLISH T3 WHERE T3.FTYPE = '4' AND T3.FVIEWERID = ? )";
        List<Object> params = new ArrayList<>(10);
        params.add(permLabelId);
        if (StringUtils.isNotEmpty(searchText)) {
            sql += " AND (CASE WHEN T1.FTYPE = '2' AND LENGTH(T1.FNAME) > 36 THEN UPPER(SUBSTRING(T1.FNAME, 1, LENGTH(T1.FNAME) - 36)) ELSE UPPER(T1.FNAME) END) LIKE ? ";
            params.add("%" + searchText.toUpperCase() +"%");
        }
        if (publishToType != null) {
            sql += " AND T1.FTYPE = ?";
            params.add(publishToType.toString());
        }
        if (sceneType != null) {
            if (sceneType == SceneType.Dashboard) {
                sql += " AND T1.FSOURCE = ?";
                PublishSourceEnum sourceEnum = PublishSourceEnum.dashboard;
                params.add(sourceEnum.name());
            } else {
                sql += " AND T1.FSOURCE NOT IN ('dashboard', 'extreport') AND T2.FSOURCE = ?";
                String schemaType = sceneType == SceneType.Longer? "0" : "1";
                params.add(schemaType);
            }
        }

        // sortField is mapped to a fixed column name and never copied into the SQL. Any value
        // other than CREATETIME or NAME leaves the result without ORDER BY.
        String sortColName = "";
        if ("CREATETIME".equals(sortField)) {
            sortColName = "FCREATETIME";
        } else if ("NAME".equals(sortField)) {
            sortColName = "FNAME";
        }
        if (StringUtils.isNotEmpty(sortColName)) {
            sql += " ORDER BY " + sortColName + (isDesc ? " DESC" : " ASC");
        }
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<PermLabelRefPublish>>() {
            @Override
            public List<PermLabelRefPublish> handle(ResultSet rs) throws SQLException {
                List<PermLabelRefPublish> publishes = new ArrayList<>(10);
                while (rs.next()) {
                    PermLabelRefPublish refPublish = new PermLabelRefPublish();
                    refPublish.setPublishId(rs.getString("FID"));
                    refPublish.setPublishName(rs.getString("FNAME"));
                    refPublish.setPublishToType(rs.getInt("FTYPE"));
                    refPublish.setPathCode(rs.getString("FPATH"));
                    refPublish.setCreateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    String sourceType = rs.getString("FSOURCE");
                    String schemaType = rs.getString("FSCHEMATYPE");
                    // The scene is derived back from the row. A dashboard source takes precedence;
                    // otherwise schema type "1" gives Square and "0" gives Longer. Any other
                    // combination leaves the scene unset.
                    if (PublishSourceEnum.dashboard.name().equals(sourceType)) {
                        refPublish.setSceneType(SceneType.Dashboard);
                    } else if ("1".equals(schemaType)) {
                        refPublish.setSceneType(SceneType.Square);
                    } else if ("0".equals(schemaType)) {
                        refPublish.setSceneType(SceneType.Longer);
                    }
                    publishes.add(refPublish);
                }
                return publishes;
            }
        });
    }

    /**
     * 统计权限标签引用的快照元数据数量
     * @param permLabelId 权限标签id
     * @param searchText 查询的过滤词
     * @return 快照的统计数量
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public int countRefSnap(String permLabelId, String searchText) throws AbstractIntegratedException, SQLException {
        // #TABLE is replaced below, so the same count runs once against the schedule config table
        // and once against the snapshot info table. In each, only type '2' snapshot permission
        // rows whose viewer id is the label are followed.
        String sql = "SELECT COUNT(1) AS PUBLISHINFOCOUNT " +
                " FROM #TABLE T1 WHERE T1.FID IN (SELECT FSOURCEID FROM T_ABI_RPT_SNAPPERM T2 " +
                " WHERE T2.FTYPE = '2' AND T2.FVIEWERID = ? )";
        // The label id is bound twice, once per copy of the query. With a search, its pattern is
        // inserted at index 1 and appended at the end, giving [label, pattern, label, pattern],
        // which is the placeholder order of the two halves of the UNION ALL.
        List<Object> params = new ArrayList<>(10);
        params.add(permLabelId);
        params.add(permLabelId);
        if (StringUtils.isNotEmpty(searchText)) {
            sql += " AND (UPPER(T1.FNAME) LIKE ?)";
            params.add(1, "%" + searchText.toUpperCase() +"%");
            params.add("%" + searchText.toUpperCase() +"%");
        }
        String sqlSnapSchedule = sql.replace("#TABLE", "T_ABI_RPT_SNAP_SCH_CONF");
        String sqlSnap = sql.replace("#TABLE", "T_ABI_RPT_SNAP_INFO");
        // UNION ALL keeps both counts even when they are equal
        String sqlAll = sqlSnapSchedule + " UNION ALL " + sqlSnap;
        return dbExecutor.query(sqlAll, params.toArray(), new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                // Adds the per-table counts, e.g. 3 schedules and 5 snapshots give 8.
                int count = 0;
                while (rs.next()) {
                    count += rs.getInt("PUBLISHINFOCOUNT");
                }
                return count;
            }
        });
    }

    /**
     * 加载哪些快照元数据，引用了当前的权限标签
     * @param permLabelId 权限标签id
     * @param searchText 查询的过滤词
     * @param sortField 排序字段 目前仅支持 "NAME", "CREATETIME"
     * @param isDesc 是否逆序
     * @param pageSize 分页-每页数量
     * @param offSet 分页参数
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<PermLabelRefPublish> loadRefSnaps(final String permLabelId, String searchText, String sortField, boolean isDesc,
                                                  Integer pageSize, Integer offSet) throws AbstractIntegratedException, SQLException {
        // Same TOP rule as loadRefPublish. It sits on the outer SELECT, so paging and sorting
        // apply to the merged rows of both tables.
        String topSql = "";
        if (pageSize != null && offSet != null) {
            topSql = "TOP " + pageSize + "," +offSet;
        }
        String sqlAll = "SELECT " + topSql + " FID, FNAME, FCREATETIME, FPATH1, FPATH2, FPATH3, FPATH4 FROM ";
        // T2 to T5 walk up at most four levels of snapshot groups: T2 is the group holding the
        // item, T3 its parent, and so on. Ancestors above the fourth level are not fetched.
        String sql = "SELECT  T1.FID, T1.FNAME, T1.FCREATEDATE AS FCREATETIME, T2.FNAME AS FPATH1, T3.FNAME AS FPATH2, T4.FNAME AS FPATH3, T5.FNAME AS FPATH4 " +
                " FROM #TABLE T1  " +
                " LEFT JOIN T_ABI_EXTRPT_SNAP_GROUP T2 ON T1.FSNAPGROUPID = T2.FID " +
                " LEFT JOIN T_ABI_EXTRPT_SNAP_GROUP T3 ON T2.FPARENTID = T3.FID " +
                " LEFT JOIN T_ABI_EXTRPT_SNAP_GROUP T4 ON T3.FPARENTID = T4.FID " +
                " LEFT JOIN T_ABI_EXTRPT_SNAP_GROUP T5 ON T4.FPARENTID = T5.FID " +
                " WHERE T1.FID IN (SELECT T6.FSOURCEID FROM T_ABI_RPT_SNAPPERM T6 " +
                " WHERE T6.FTYPE = '2' AND T6.FVIEWERID = ?)";
        // Bound in the same order as in countRefSnap: label, pattern, label, pattern with a
        // search, otherwise the label twice.
        List<Object> params = new ArrayList<>(10);
        params.add(permLabelId);
        params.add(permLabelId);
        if (StringUtils.isNotEmpty(searchText)) {
            sql += " AND (UPPER(T1.FNAME) LIKE ?)";
            params.add(1,"%" + searchText.toUpperCase() +"%");
            params.add("%" + searchText.toUpperCase() +"%");
        }
        String sqlSnapSchedule = sql.replace("#TABLE", "T_ABI_RPT_SNAP_SCH_CONF");
        String sqlSnap = sql.replace("#TABLE", "T_ABI_RPT_SNAP_INFO");
        // UNION drops rows that are identical in both tables. The merged set is aliased TMP so
        // that the outer SELECT can page and sort it.
        sqlAll += "(" + sqlSnapSchedule + " UNION " + sqlSnap + ") TMP ";
        String sortColName = "";
        if ("CREATETIME".equals(sortField)) {
            sortColName = "FCREATETIME";
        } else if ("NAME".equals(sortField)) {
            sortColName = "FNAME";
        }
        if (StringUtils.isNotEmpty(sortColName)) {
            sqlAll += " ORDER BY " + sortColName + (isDesc ? " DESC" : " ASC");
        }
        return dbExecutor.query(sqlAll, params.toArray(), new ResultHandler<List<PermLabelRefPublish>>() {
            @Override
            public List<PermLabelRefPublish> handle(ResultSet rs) throws SQLException {
                List<PermLabelRefPublish> publishes = new ArrayList<>(10);
                while (rs.next()) {
                    PermLabelRefPublish refPublish = new PermLabelRefPublish();
                    refPublish.setPublishId(rs.getString("FID"));
                    refPublish.setPublishName(rs.getString("FNAME"));
                    String path1 = rs.getString("FPATH1");
                    String path2 = rs.getString("FPATH2");
                    // Prefixes ancestor names onto the direct group name, stopping at the first
                    // missing level. Example: an item in group C, whose parent is B, whose parent
                    // is A, has FPATH1=C, FPATH2=B, FPATH3=A, FPATH4=null and yields "A/B/C". An
                    // item in no group leaves the path null.
                    if (StringUtils.isNotEmpty(path2)) {
                        path1 = path2 + "/" + path1;
                        String path3 = rs.getString("FPATH3");
                        if (StringUtils.isNotBlank(path3)) {
                            path1 = path3 + "/" + path1;
                            String path4 = rs.getString("FPATH4");
                            if (StringUtils.isNotBlank(path4)) {
                                path1 = path4 + "/" + path1;
                            }
                        }
                    }
                    // The joined name path is used both as path code and as path text.
                    // loadRefPublish sets only the path code, taken from FPATH.
                    refPublish.setPathCode(path1);
                    refPublish.setPathText(path1);
                    refPublish.setCreateTime(IntegratedHelper.formatDateTime(rs.getTimestamp("FCREATETIME")));
                    publishes.add(refPublish);
                }
                return publishes;
            }
        });
    }

    /**
     * 加载某一空间中所有权限标签的名称-ID映射关系
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Map<String, String> loadLabelNames(String spaceId) throws AbstractIntegratedException, SQLException {
        // Maps name to id, the reverse of loadPermLabelNameByIds. If two labels in the space share
        // a name, the one read later replaces the earlier in the map.
        return dbExecutor.query("SELECT FID, FNAME FROM T_ABI_PUBLISH_PERM_LABEL WHERE FSPACEID = ?", new Object[]{spaceId}, new ResultHandler<Map<String, String>>(){

            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> labelNameMap = new HashMap<>(16);
                while (rs.next()) {
                    labelNameMap.put(rs.getString("FNAME"), rs.getString("FID"));
                }
                return labelNameMap;
            }
        });
    }

    /**
     * Batch version of insertPermissionLabel, with the same column order in each row list; an
     * empty list inserts nothing.
     */
    public void insertPermissionLabels(List<PermissionLabelPO> permissionLabels) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permissionLabels)) {
            return;
        }
        List<List<Object>> params = new ArrayList<>(permissionLabels.size());
        for (int i =0; i < permissionLabels.size(); i++) {
            PermissionLabelPO permissionLabel = permissionLabels.get(i);
            List<Object> data = new ArrayList<>(7);
            data.add(permissionLabel.getLabelId());
            data.add(permissionLabel.getLabelName());
            data.add(permissionLabel.getCreatorId());
            data.add(permissionLabel.getCreatTime());
            data.add(permissionLabel.getSpaceId());
            data.add(permissionLabel.getModifierId());
            data.add(permissionLabel.getModifyTime());
            params.add(data);
        }
        dbExecutor.executeBatchInsert(
                "INSERT INTO T_ABI_PUBLISH_PERM_LABEL(FID, FNAME, FCREATORID, FCREATETIME, FSPACEID, FMODIFIERID, FMODIFYTIME) VALUES(?,?,?,?,?,?,?) ",
                params, -1);
    }

    /**
     * 将权限标签的最后更新者替换为指定的用户
     * @param userId 新的最后更新者
     * @param permLabelIds 待更新的权限标签ID列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void updatePermLabelModifier(String userId, Date modifyTime, List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        // modifyTime becomes the new modify time next to the new modifier. Bind order is user,
        // time, then the ids for the IN list. Names and all other columns are left unchanged.
        String sql = "UPDATE T_ABI_PUBLISH_PERM_LABEL SET FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID IN ";
        sql = SqlUtil.appendInCondition(sql, permLabelIds.size());
        List<Object> params = new ArrayList<>(10);
        params.add(userId);
        params.add(modifyTime);
        params.addAll(permLabelIds);
        dbExecutor.execute(sql, params.toArray());

    }

    /**
     * 删除快照对这些权限标签的引用
     * @param permLabelIds 权限标签id列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteSnapReference(List<String> permLabelIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return;
        }
        // Only type '2' snapshot permission rows are removed, the kind that countRefSnap and
        // loadRefSnaps match to a label id. Rows of other types with an equal viewer id stay.
        String delSql = "DELETE FROM T_ABI_RPT_SNAPPERM WHERE FTYPE = '2' AND FVIEWERID IN ";
        delSql = SqlUtil.appendInCondition(delSql, permLabelIds.size());
        Object[] params = permLabelIds.toArray(new Object[0]);
        dbExecutor.execute(delSql, params);
    }

}
