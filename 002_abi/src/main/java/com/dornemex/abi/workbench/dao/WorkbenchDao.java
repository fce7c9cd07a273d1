/*
 * Reads and writes workbench rows in T_ABI_WB for a user, through the injected IDBExecutor with
 * bound parameters. Query methods map rows to WorkbenchVO for lists or WorkbenchPO for a single
 * record, and each marks a workbench as preset when its FUSERID equals
 * IntegratedHelper.getPresetUserId(). saveWorkbench generates the id and timestamps, checks the
 * name against the user's existing workbenches via checkWorkbenchNameExist, then inserts. The
 * image path is written separately by updateWorkbenchImagePath and cleared by
 * deleteWorkbenchImagePath. Updates and deletes of a workbench filter by both id and user, while
 * the image path methods filter by id only.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.workbench.exception.WorkbenchNameDuplicateException;
import com.dornemex.abi.workbench.model.WorkbenchPO;
import com.dornemex.abi.workbench.model.WorkbenchVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class WorkbenchDao {
    private static final String T_ABI_Workbench = "T_ABI_WB"; //$NON-NLS-1$

    private IDBExecutor dbExecutor;

    public WorkbenchDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public List<WorkbenchVO> listWorkbenchesByUserId(String userId) throws AbstractIntegratedException, SQLException {
        // Newest first by FCREATEDATE; only the user's own rows match, so rows flagged as preset
        // appear here only when userId is the preset user id itself.
        String sql = "SELECT FID, FNAME, FUSERID, FIMAGEPATH FROM " + T_ABI_Workbench + "  WHERE FUSERID=? ORDER BY FCREATEDATE DESC"; //$NON-NLS-1$ //$NON-NLS-2$
        Object[] params = { userId };
        return dbExecutor.query(sql, params, new ResultHandler<List<WorkbenchVO>>() {
            @Override
            public List<WorkbenchVO> handle(ResultSet rs) throws SQLException {
                List<WorkbenchVO> list = new ArrayList<WorkbenchVO>(10);
                while (rs.next()) {
                    WorkbenchVO vo = new WorkbenchVO();
                    vo.setWorkbenchId(rs.getString("FID")); //$NON-NLS-1$
                    vo.setWorkbenchName(rs.getString("FNAME")); //$NON-NLS-1$
                    vo.setImagePath(rs.getString("FIMAGEPATH")); //$NON-NLS-1$
                    // Preset is derived per row rather than stored: it is true only when the row's
                    // owner is the preset user id.
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUSERID"))); //$NON-NLS-1$
                    list.add(vo);
                }
                return list;
            }
        });
    }

    public WorkbenchPO getWorkbenchByID(String workbenchId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FUSERID, FIMAGEPATH, FCREATEDATE, FMODIFYDATE FROM "
                + T_ABI_Workbench + " WHERE FID=?"; //$NON-NLS-1$ //$NON-NLS-2$
        return dbExecutor.query(sql, new Object[] { workbenchId }, new ResultHandler<WorkbenchPO>() {
            @Override
            public WorkbenchPO handle(ResultSet rs) throws SQLException {
                // At most one row is read; when no workbench has this id the handler returns null,
                // so callers must check for null.
                if (rs.next()) {
                    WorkbenchPO po = new WorkbenchPO();
                    po.setWorkbenchId(rs.getString("FID")); //$NON-NLS-1$
                    po.setWorkbenchName(rs.getString("FNAME")); //$NON-NLS-1$
                    po.setUserId(rs.getString("FUSERID")); //$NON-NLS-1$
                    po.setImagePath(rs.getString("FIMAGEPATH")); //$NON-NLS-1$
                    po.setCreateTime(rs.getTimestamp("FCREATEDATE")); //$NON-NLS-1$
                    po.setUpdateTime(rs.getTimestamp("FMODIFYDATE")); //$NON-NLS-1$
                    po.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUSERID"))); //$NON-NLS-1$
                    return po;
                }
                return null;
            }
        });
    }

    public List<WorkbenchVO> listWorkbenchesByIDs(Set<String> workbenchIds) throws AbstractIntegratedException,
            SQLException {
        // Returns an empty list without querying when the set is empty, which also avoids building
        // an empty IN () clause.
        if (CollectionUtils.isEmpty(workbenchIds)) {
            return Collections.emptyList();
        }
        StringBuilder sqlInQuestionBuilder = new StringBuilder();
        sqlInQuestionBuilder.append('?');
        // Builds one placeholder per id, e.g. three ids give "?,?,?"; the placeholders are
        // identical, so the set's iteration order in toArray() does not affect the binding.
        for (int i = 1; i < workbenchIds.size(); i++) {
            sqlInQuestionBuilder.append(",?"); //$NON-NLS-1$
        }
        String sqlInQuestion = sqlInQuestionBuilder.toString();
        // There is no ORDER BY, and ids with no row are simply absent, so the result can be
        // shorter than the set and comes in database order.
        String sql = "SELECT FID, FNAME, FUSERID, FIMAGEPATH FROM " + T_ABI_Workbench + "  WHERE FID IN (" + sqlInQuestion + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return dbExecutor.query(sql, workbenchIds.toArray(), new ResultHandler<List<WorkbenchVO>>() {
            @Override
            public List<WorkbenchVO> handle(ResultSet rs) throws SQLException {
                List<WorkbenchVO> list = new ArrayList<WorkbenchVO>(10);
                while (rs.next()) {
                    WorkbenchVO vo = new WorkbenchVO();
                    vo.setWorkbenchId(rs.getString("FID")); //$NON-NLS-1$
                    vo.setWorkbenchName(rs.getString("FNAME")); //$NON-NLS-1$
                    vo.setImagePath(rs.getString("FIMAGEPATH")); //$NON-NLS-1$
                    vo.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString("FUSERID"))); //$NON-NLS-1$
                    list.add(vo);
                }
                return list;
            }
        });
    }

    public String saveWorkbench(WorkbenchPO po) throws AbstractIntegratedException, SQLException,
            WorkbenchNameDuplicateException {
        // The id and both timestamps are set on the caller's object before the duplicate check, so
        // the PO is changed even when the method then throws.
        po.setWorkbenchId(dbExecutor.genUUID());
        po.setCreateTime(new Date());
        po.setUpdateTime(new Date());

        // Names are unique per user, not across users: the check counts rows with the same FUSERID
        // and FNAME.
        if (checkWorkbenchNameExist(po.getUserId(), po.getWorkbenchName())) {
            throw new WorkbenchNameDuplicateException();
        }

        // FIMAGEPATH is not part of the insert, so a new workbench starts with no image path even
        // if the PO carries one.
        String sql = "INSERT INTO " + T_ABI_Workbench + " (FID, FNAME, FUSERID, FCREATEDATE, FMODIFYDATE) VALUES(?,?,?,?,?)"; //$NON-NLS-1$ //$NON-NLS-2$
        Object[] params = new Object[5];
        params[0] = po.getWorkbenchId();
        params[1] = po.getWorkbenchName();
        params[2] = po.getUserId();
        params[3] = po.getCreateTime();
        params[4] = po.getUpdateTime();
        dbExecutor.execute(sql, params);
        return po.getWorkbenchId();
    }

    public void updateWorkbench(WorkbenchPO po) throws AbstractIntegratedException, SQLException {
        po.setUpdateTime(new Date());
        // Matching on both FID and FUSERID means a PO whose userId is not the owner changes no
        // row; only the name and modify date are written.
        String sql = "UPDATE " + T_ABI_Workbench + " SET FNAME=?, FMODIFYDATE=? WHERE FID=? AND FUSERID=?";  //$NON-NLS-1$//$NON-NLS-2$
        Object[] params = new Object[4];
        params[0] = po.getWorkbenchName();
        params[1] = po.getUpdateTime();
        params[2] = po.getWorkbenchId();
        params[3] = po.getUserId();
        dbExecutor.execute(sql, params);
    }

    // check a workbench name is uniq for an user
    public boolean checkWorkbenchNameExist(String userId, String workbenchName) throws AbstractIntegratedException,
            SQLException {
        String sql = "SELECT count(1) AS COUNT FROM " + T_ABI_Workbench + " WHERE FUSERID = ? AND FNAME = ?"; //$NON-NLS-1$ //$NON-NLS-2$
        return dbExecutor.query(sql, new Object[] { userId, workbenchName }, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // COUNT is read as a string and parsed; a count of 0 or a missing row both
                    // mean the name is free.
                    return Integer.parseInt(rs.getString("COUNT")) > 0; //$NON-NLS-1$
                }
                return false;
            }
        });
    }

    public Integer getWorkbenchCountByUserId(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT count(1) AS COUNT FROM " + T_ABI_Workbench + " WHERE FUSERID = ?"; //$NON-NLS-1$ //$NON-NLS-2$
        return dbExecutor.query(sql, new Object[] { userId }, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // Returns the number of workbenches owned by the user, or 0 when the query
                    // yields no row.
                    return Integer.parseInt(rs.getString("COUNT")); //$NON-NLS-1$
                }
                return 0;
            }
        });
    }

    // remove workbench for a user
    public void deleteWorkbench(String userId, String workbenchID) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM " + T_ABI_Workbench + " WHERE FID=? AND FUSERID=?"; //$NON-NLS-1$ //$NON-NLS-2$
        // Parameters follow the placeholder order: workbench id for FID, then user id for FUSERID;
        // a mismatched owner deletes nothing.
        dbExecutor.execute(sql, new Object[] { workbenchID, userId });
    }

    public void updateWorkbenchImagePath(String workbenchID, String imagePath) throws AbstractIntegratedException,
            SQLException {
        // Unlike updateWorkbench, this matches on FID alone, with no owner check.
        String sql = "UPDATE " + T_ABI_Workbench + " SET FIMAGEPATH=? WHERE FID=?"; //$NON-NLS-1$ //$NON-NLS-2$
        dbExecutor.execute(sql, new Object[] { imagePath, workbenchID });
    }
    
    public void deleteWorkbenchImagePath(String workbenchID) throws AbstractIntegratedException,SQLException{
        // Sets the path to SQL NULL, after which getWorkbenchByID and the list queries return a
        // null imagePath.
        String sql = "UPDATE " + T_ABI_Workbench + " SET FIMAGEPATH=NULL WHERE FID=?"; //$NON-NLS-1$ //$NON-NLS-2$
        dbExecutor.execute(sql, new Object[] { workbenchID });
    }
}
