/*
 * Keeps the default workbench chosen by a user as rows of T_ABI_WB_DEFAULT that link FUSERID to
 * FWORKBENCHID. getDefaultWorkbench reads it, and saveDefaultWorkbench inserts a new row with a
 * generated id. updateDefaultWorkbench points the user's rows at another workbench, and
 * deleteDefaultWorkbench clears the default only while it still names the given workbench.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.workbench.model.WorkbenchDefaultPO;

import java.sql.ResultSet;
import java.sql.SQLException;

public class WorkbenchDefaultDao {
    private static final String T_ABI_WB_DEFAULT = "T_ABI_WB_DEFAULT"; //$NON-NLS-1$

    private IDBExecutor dbExecutor;

    public WorkbenchDefaultDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public WorkbenchDefaultPO getDefaultWorkbench(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FUSERID, FWORKBENCHID FROM " + T_ABI_WB_DEFAULT + " WHERE FUSERID=?"; //$NON-NLS-1$ //$NON-NLS-2$
        return dbExecutor.query(sql, new Object[] { userId }, new ResultHandler<WorkbenchDefaultPO>() {
            @Override
            public WorkbenchDefaultPO handle(ResultSet rs) throws SQLException {
                // Only the first row is mapped and there is no ORDER BY, so if a user had several
                // rows the one returned is not fixed; no row gives null.
                if (rs.next()) {
                    WorkbenchDefaultPO po = new WorkbenchDefaultPO();
                    po.setId(rs.getString("FID")); //$NON-NLS-1$
                    po.setWorkbenchId(rs.getString("FWORKBENCHID")); //$NON-NLS-1$
                    po.setUserID(rs.getString("FUSERID")); //$NON-NLS-1$
                    return po;
                }
                return null;
            }
        });
    }

    public String saveDefaultWorkbench(WorkbenchDefaultPO po) throws AbstractIntegratedException, SQLException {
        // The generated id is written to the PO and returned; nothing here looks for an existing
        // row for the user before inserting.
        po.setId(dbExecutor.genUUID());
        String sql = "INSERT INTO " + T_ABI_WB_DEFAULT + " (FID, FUSERID, FWORKBENCHID) VALUES(?,?,?)"; //$NON-NLS-1$ //$NON-NLS-2$
        Object[] params = new Object[3];
        params[0] = po.getId();
        params[1] = po.getUserID();
        params[2] = po.getWorkbenchId();
        dbExecutor.execute(sql, params);
        return po.getId();
    }

    public void updateDefaultWorkbench(WorkbenchDefaultPO po) throws AbstractIntegratedException, SQLException {
        // Matches on FUSERID only, so the PO's own id is ignored and every row of that user is
        // pointed at the new workbench.
        String sql = "UPDATE " + T_ABI_WB_DEFAULT + " SET FWORKBENCHID=? WHERE FUSERID=?";  //$NON-NLS-1$//$NON-NLS-2$
        Object[] params = new Object[2];
        params[0] = po.getWorkbenchId();
        params[1] = po.getUserID();
        dbExecutor.execute(sql, params);
    }

    public void deleteDefaultWorkbench(String userId,String workbenchID) throws AbstractIntegratedException, SQLException {
        // Both conditions must hold, so deleting a workbench that is not the user's default leaves
        // the default untouched.
        String sql = "DELETE FROM " + T_ABI_WB_DEFAULT + " WHERE FWORKBENCHID=? and FUSERID=?";//$NON-NLS-1$ //$NON-NLS-2$
        dbExecutor.execute(sql, new Object[] { workbenchID, userId });
    }
}
