/*
 * Keeps the link between a publish record and the menu path it sits under in
 * t_abi_publish_app_menu. The path is a cloud, an app and two menu levels, each stored as an id
 * and a number. Every method runs one parameterized statement through the injected IDBExecutor,
 * and most reads map rows with mapRow. The space query is the exception: it fills only the four
 * path ids. Rows are addressed by FRECORDID rather than their own FID, so lookup, update and
 * delete all key on the record id. The list and batch methods skip the database entirely for a
 * null or empty id list.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishAppMenuDao;
import com.dornemex.abi.newpublish.model.PublishAppMenuPO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 应用下菜单中间表 DAO 实现。
 */
public class PublishAppMenuDaoImpl implements IPublishAppMenuDao {
    
    private IDBExecutor dbExecutor;
    
    public PublishAppMenuDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    @Override
    public String insert(PublishAppMenuPO po) throws AbstractIntegratedException, SQLException {
        // The primary key is a fresh random UUID generated here. Any id already on po is ignored,
        // so the caller learns the key only from the return value.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO t_abi_publish_app_menu "
                + "(FID, FRECORDID, FCLOUDID, FCLOUDNUMBER, FAPPID, FAPPNUMBER, "
                + "FAPPMENUID, FAPPMENUNUMBER, FAPPMENUID2, FAPPMENUNUMBER2) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        dbExecutor.execute(sql, new Object[] {
            id,
            po.getRecordId(),
            po.getCloudId(),
            po.getCloudNumber(),
            po.getAppId(),
            po.getAppNumber(),
            po.getAppMenuId(),
            po.getAppMenuNumber(),
            po.getAppMenuId2(),
            po.getAppMenuNumber2()
        });
        return id;
    }
    
    @Override
    public PublishAppMenuPO findByRecordId(String recordId)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FRECORDID, FCLOUDID, FCLOUDNUMBER, FAPPID, FAPPNUMBER, "
                + "FAPPMENUID, FAPPMENUNUMBER, FAPPMENUID2, FAPPMENUNUMBER2 "
                + "FROM t_abi_publish_app_menu WHERE FRECORDID = ?";
        return dbExecutor.query(sql, new Object[] { recordId }, new ResultHandler<PublishAppMenuPO>() {
            @Override
            public PublishAppMenuPO handle(ResultSet rs) throws SQLException {
                // Only the first row is mapped, and no row gives null. If several rows share the
                // record id, which one is returned depends on database order, since the query has
                // no ORDER BY.
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        });
    }
    
    @Override
    public List<PublishAppMenuPO> findByRecordIds(List<String> recordIds)
            throws AbstractIntegratedException, SQLException {
        if (recordIds == null || recordIds.isEmpty()) {
            // This path returns the shared immutable empty list, whereas the non-empty path
            // returns a mutable ArrayList. Callers that add to the result cannot rely on it being
            // mutable in this case.
            return Collections.emptyList();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        String sql = "SELECT FID, FRECORDID, FCLOUDID, FCLOUDNUMBER, FAPPID, FAPPNUMBER, "
                + "FAPPMENUID, FAPPMENUNUMBER, FAPPMENUID2, FAPPMENUNUMBER2 "
                + "FROM t_abi_publish_app_menu WHERE " + builder.build("FRECORDID");
        // The ids fill the IN condition in list order. The result has one entry per matching row,
        // in database order, and ids with no row contribute nothing.
        return dbExecutor.query(sql, recordIds.toArray(), new ResultHandler<List<PublishAppMenuPO>>() {
            @Override
            public List<PublishAppMenuPO> handle(ResultSet rs) throws SQLException {
                List<PublishAppMenuPO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
                return list;
            }
        });
    }
    
    @Override
    public void updateMenuPath(PublishAppMenuPO po) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE t_abi_publish_app_menu "
                + "SET FCLOUDID = ?, FCLOUDNUMBER = ?, FAPPID = ?, FAPPNUMBER = ?, "
                + "FAPPMENUID = ?, FAPPMENUNUMBER = ?, FAPPMENUID2 = ?, FAPPMENUNUMBER2 = ? "
                + "WHERE FRECORDID = ?";
        // Parameters follow the SET list and end with the record id for the WHERE clause. Every
        // row with that record id gets the new path, while FID and FRECORDID stay unchanged.
        dbExecutor.execute(sql, new Object[] {
            po.getCloudId(),
            po.getCloudNumber(),
            po.getAppId(),
            po.getAppNumber(),
            po.getAppMenuId(),
            po.getAppMenuNumber(),
            po.getAppMenuId2(),
            po.getAppMenuNumber2(),
            po.getRecordId()
        });
    }
    
    @Override
    public void deleteByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM t_abi_publish_app_menu WHERE FRECORDID = ?";
        dbExecutor.execute(sql, new Object[] { recordId });
    }
    
    @Override
    public void batchDeleteByRecordIds(List<String> recordIds)
            throws AbstractIntegratedException, SQLException {
        // Null or empty input returns without touching the database.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(recordIds.size());
        // The condition is built for the id count and bound with the ids in list order, so one
        // statement removes the rows of all listed records.
        String sql = "DELETE FROM t_abi_publish_app_menu WHERE " + builder.build("FRECORDID");
        dbExecutor.execute(sql, recordIds.toArray());
    }
    
    private PublishAppMenuPO mapRow(ResultSet rs) throws SQLException {
        PublishAppMenuPO po = new PublishAppMenuPO();
        po.setId(rs.getString("FID"));
        po.setRecordId(rs.getString("FRECORDID"));
        po.setCloudId(rs.getString("FCLOUDID"));
        po.setCloudNumber(rs.getString("FCLOUDNUMBER"));
        po.setAppId(rs.getString("FAPPID"));
        po.setAppNumber(rs.getString("FAPPNUMBER"));
        po.setAppMenuId(rs.getString("FAPPMENUID"));
        po.setAppMenuNumber(rs.getString("FAPPMENUNUMBER"));
        po.setAppMenuId2(rs.getString("FAPPMENUID2"));
        po.setAppMenuNumber2(rs.getString("FAPPMENUNUMBER2"));
        return po;
    }

    @Override
    public List<PublishAppMenuPO> findDistinctMenuPathsBySpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Each menu row is joined to its publish record, and only rows whose record lies in the
        // given space are kept. DISTINCT collapses records that share the same four path ids; for
        // example, three records under one menu yield one entry.
        String sql = "SELECT DISTINCT am.FCLOUDID, am.FAPPID, am.FAPPMENUID, am.FAPPMENUID2 " +
                     "FROM t_abi_publish_app_menu am " +
                     "INNER JOIN t_abi_publish_record r ON am.FRECORDID = r.FID " +
                     "WHERE r.FSPACEID = ?";
        return dbExecutor.query(sql, new Object[] { spaceId }, new ResultHandler<List<PublishAppMenuPO>>() {
            @Override
            public List<PublishAppMenuPO> handle(ResultSet rs) throws SQLException {
                List<PublishAppMenuPO> list = new ArrayList<>();
                while (rs.next()) {
                    // Only the four selected path ids are set. The id, record id and all number
                    // fields stay unset on these objects.
                    PublishAppMenuPO po = new PublishAppMenuPO();
                    po.setCloudId(rs.getString("FCLOUDID"));
                    po.setAppId(rs.getString("FAPPID"));
                    po.setAppMenuId(rs.getString("FAPPMENUID"));
                    po.setAppMenuId2(rs.getString("FAPPMENUID2"));
                    list.add(po);
                }
                return list;
            }
        });
    }
}
