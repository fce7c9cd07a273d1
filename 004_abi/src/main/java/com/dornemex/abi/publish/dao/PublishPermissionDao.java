/*
 * Keeps the viewer list of each layout in T_ABI_PERMPUBLISH and answers two layout checks: whether
 * a theme is encrypted and whether a push record exists. Each viewer row carries its own id,
 * layout id, viewer id, integer type and creation time. Updates are done by deleting all rows of a
 * layout and re-inserting the wanted set; adding viewers first loads the current rows, merges
 * without duplicates, then runs that replace. All SQL goes through the IDBExecutor given to the
 * constructor.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PermissionInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PublishPermissionDao {

    /**
     * The one executor used by every query and statement in this DAO.
     */
    private IDBExecutor dbExecutor;

    /**
     * 构造方法
     * @param dbExecutor dbExecutor
     */
    public PublishPermissionDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 删除对应的权限设置
     * @param infoId 主键ID
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public void deletePublishPermission(String infoId) throws AbstractIntegratedException, SQLException {
        // Only the single id is bound, so the IN list matches rows of exactly one layout.
        Object[] params = {infoId};
        String sqlDelPermission =
                "DELETE FROM T_ABI_PERMPUBLISH WHERE FPUBLISHID in (?)";
        dbExecutor.execute(sqlDelPermission, params);

    }

    /**
     * 新增
     * @param permInfos 查看人信息
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public void insertPermissoinInfo(List<PermissionInfo> permInfos) throws AbstractIntegratedException, SQLException {
        // Unlike the operation permission insert, ids are not generated here: each PermissionInfo
        // must already carry its FID.
        String sqlInsert =
                "INSERT INTO T_ABI_PERMPUBLISH (FID,FPUBLISHID,FVIEWERID,FTYPE,FCREATETIME) VALUES(?,?,?,?,?)";
        Object[] params = null;
        PermissionInfo permInfo = null;
        Iterator<PermissionInfo> iter = permInfos.iterator();
        List<Object[]> listParam = new ArrayList<Object[]>(10);
        while (iter.hasNext()) {
            permInfo = iter.next();
            String perInfoId = permInfo.getId();
            // Rows with a null or blank id are skipped without an error, so they never reach the
            // table.
            if (perInfoId == null || "".equals(perInfoId.trim())) {
                continue;
            }
            // Slot order follows the column list: FID, FPUBLISHID, FVIEWERID, FTYPE, FCREATETIME.
            params = new Object[5];
            params[0] = permInfo.getId();
            params[1] = permInfo.getPublishId();
            params[2] = permInfo.getViewerId();
            params[3] = permInfo.getType();
            params[4] = permInfo.getCreateTime();
            listParam.add(params);
        }
        dbExecutor.executeBatch(sqlInsert, listParam);
    }

    /**
     * 查询对应权限情况
     * @param publishId 布局ID
     * @return 查看人信息
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public List<PermissionInfo> loadPublishPermissionInfo(String publishId)
            throws AbstractIntegratedException, SQLException {
        // Returns every viewer row of one layout, in database order; the PermissionInfo fields are
        // filled from the matching columns.
        String sql = "select FID,FPUBLISHID,FVIEWERID,FTYPE,FCREATETIME from T_ABI_PERMPUBLISH where FPUBLISHID = ?";
        Object[] params = new Object[1];
        params[0] = publishId;
        return dbExecutor.query(sql, params, new ResultHandler<List<PermissionInfo>>() {
            @Override
            public List<PermissionInfo> handle(ResultSet rs) throws SQLException {
                List<PermissionInfo> result = new ArrayList<PermissionInfo>(10);
                while (rs.next()) {
                    PermissionInfo permissionInfo = new PermissionInfo();
                    // The layout id comes from the argument rather than the row; the two are equal
                    // because of the WHERE clause.
                    permissionInfo.setPublishId(publishId);
                    permissionInfo.setId(rs.getString("FID"));
                    permissionInfo.setViewerId(rs.getString("FVIEWERID"));
                    // FTYPE is read as an int, so a type stored as text such as '4' comes back as
                    // 4.
                    permissionInfo.setType(rs.getInt("FTYPE"));
                    permissionInfo.setViewerId(rs.getString("FVIEWERID"));
                    permissionInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    result.add(permissionInfo);
                }
                return result;
            }
        });
    }

    /**
     * 批量查询
     * @param ids 批量布局
     * @return 查看人信息
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public Map<String, List<PermissionInfo>> loadPublishPermissionInfo(List<String> ids)
            throws AbstractIntegratedException, SQLException {
        // 拼接SQL的IN条件
        String sqlInQuestion = "null";
        // A null or empty id list skips the query and falls through to an empty map.
        if (ids != null && ids.size() > 0) {
            StringBuilder sqlInQuestionBuilder = new StringBuilder();
            sqlInQuestionBuilder.append("?");
            // One placeholder per id; the first is already written, e.g. 3 ids give "?,?,?".
            for (int i = 1; i < ids.size(); i++) {
                sqlInQuestionBuilder.append(",?");
            }
            sqlInQuestion = sqlInQuestionBuilder.toString();
            String sql =
                "SELECT FID,FPUBLISHID,FVIEWERID,FTYPE,FCREATETIME FROM T_ABI_PERMPUBLISH WHERE FPUBLISHID IN ("
                        + sqlInQuestion + ")";
            return dbExecutor.query(sql, ids.toArray(), new ResultHandler<Map<String, List<PermissionInfo>>>() {
                @Override
                public Map<String, List<PermissionInfo>> handle(ResultSet rs) throws SQLException {
                    Map<String, List<PermissionInfo>> map = new HashMap<String, List<PermissionInfo>>(10);
                    while (rs.next()) {
                        PermissionInfo permissionInfo = new PermissionInfo();
                        String publishId = rs.getString("FPUBLISHID");
                        permissionInfo.setPublishId(publishId);
                        permissionInfo.setId(rs.getString("FID"));
                        permissionInfo.setViewerId(rs.getString("FVIEWERID"));
                        permissionInfo.setType(rs.getInt("FTYPE"));
                        permissionInfo.setViewerId(rs.getString("FVIEWERID"));
                        permissionInfo.setCreateTime(rs.getTimestamp("FCREATETIME"));
                        // Rows are grouped by layout id, each list in the order the rows were
                        // read; layouts without rows get no key.
                        List<PermissionInfo> list = map.get(publishId);
                        if (list == null) {
                            list = new ArrayList<PermissionInfo>();
                        }
                        list.add(permissionInfo);
                        map.put(publishId, list);
                    }
                    return map;
                }
            });
        }
        return new HashMap<String, List<PermissionInfo>>();
    }

    /**
     * 更新权限情况， 1、删除对应的权限配置 2、新增现有权限
     * @param publishId 布局ID
     * @param permInfos 查看人信息
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public void updatePermissionInfo(String publishId, List<PermissionInfo> permInfos)
            throws AbstractIntegratedException, SQLException {
        String sqlDelete =
        "DELETE FROM T_ABI_PERMPUBLISH WHERE FPUBLISHID=?";
        // Every existing viewer row of the layout is deleted first, so the list passed in becomes
        // the full new set rather than being added to the old one.
        dbExecutor.execute(sqlDelete, new Object[] {publishId});
        // A null or empty list leaves the layout with no viewer rows at all.
        if (permInfos == null || permInfos.isEmpty()) {
            return;
        }
        insertPermissoinInfo(permInfos);
    }

    /**
     * 删除对应的权限标签。 publishId 布局ID
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public void deletePermissionLabel(String publishId) throws AbstractIntegratedException, SQLException {
        String sqlDelete =
        "DELETE FROM T_ABI_PERMPUBLISH WHERE FTYPE = '4' AND FPUBLISHID = ? ";
        dbExecutor.execute(sqlDelete, new Object[] {publishId});
    }

    /**
     * 新增权限人，合并现有权限人
     * @param publishId 布局ID
     * @param newPermInfos 查看人信息
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public void addPermissoinInfo(String publishId, List<PermissionInfo> newPermInfos)
            throws AbstractIntegratedException, SQLException {
        // Nothing is read or written when there is nothing new to add.
        if (newPermInfos == null || newPermInfos.isEmpty()) {
            return;
        }
        List<PermissionInfo> oldPermInfos = loadPublishPermissionInfo(publishId);
        // Old rows are appended to the caller's own list, after the new ones, so that list grows
        // by the loaded rows.
        newPermInfos.addAll(oldPermInfos);
        List<PermissionInfo> mergerPermInfos = new ArrayList<PermissionInfo>();
        // Keeps the first entry for each pair of type and viewer id, and a null viewer id counts
        // as equal to another null; because new entries come first, they win over old rows with
        // the same pair. E.g. new [(0, u1)] and old [(0, u1), (1, r1)] merge to [new (0, u1), old
        // (1, r1)].
        for (int i = 0; i < newPermInfos.size(); i++) {
            PermissionInfo newPermInfo = newPermInfos.get(i);
            boolean addFlag = true;
            for (int j = 0; j < mergerPermInfos.size(); j++) {
                PermissionInfo mergerPermInfo = mergerPermInfos.get(j);
                if (mergerPermInfo.getType() == newPermInfo.getType()) {
                    if ((mergerPermInfo.getViewerId() != null
                            && mergerPermInfo.getViewerId().equals(newPermInfo.getViewerId()))
                            || (mergerPermInfo.getViewerId() == null && newPermInfo.getViewerId() == null)) {
                        addFlag = false;
                        break;
                    }
                }
            }
            if (addFlag) {
                mergerPermInfos.add(newPermInfos.get(i));
            }
        }
        // The merged set replaces all rows of the layout, and old rows are written back with their
        // original ids.
        updatePermissionInfo(publishId, mergerPermInfos);
    }

    /**
     * 判断是否加密
     * @param themeId 布局id
     * @return 是：true;否:false;
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public boolean isEncryptedTheme(String themeId) throws AbstractIntegratedException, SQLException {
        // 判断是否为加密布局
        String sql = "SELECT FEncryptedStatus FROM T_ABI_THEME  WHERE FID=? and FISDELETE='0'";
        // Only themes whose FISDELETE is '0' are checked; a missing or deleted theme gives false.
        return dbExecutor.query(sql, new Object[] {themeId}, new ResultHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // JDBC getBoolean turns the stored value into true or false, and SQL NULL
                    // reads as false.
                    return rs.getBoolean("FEncryptedStatus");
                }
                return false;
            }
        });
    }

    /**
     * 判断布局是否存在推送记录
     * @param publishId 布局id
     * @return 是：true;否:false;
     * @throws AbstractIntegratedException 集成平台定义异常
     * @throws SQLException SQL执行失败时抛出异常
     */
    public Boolean isLappPush(String publishId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID FROM T_ABI_PUSH_RECORD WHERE FPUBLISHID = ?";
        Boolean isLappPush = dbExecutor.query(sql, new Object[] {publishId}, new ResultHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // True as soon as at least one push record row exists for the layout; the row
                // itself is not read.
                return rs.next();
            }
        });
        return isLappPush;
    }
}
