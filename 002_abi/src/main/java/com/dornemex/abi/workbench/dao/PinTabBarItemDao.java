/*
 * Stores each user's pinned tab bar items as rows of T_ABI_WB_PINTAB keyed by user, and maps them
 * to and from PinTabBarItemPO. All statements go through the injected IDBExecutor with bound
 * parameters. Saving only appends rows, so replacing a user's pins means calling
 * deletePinTableBarItems for that user before savePinTableBarItems. deletePinTableBarItem removes
 * a single pin, matched by user and referenced id.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.workbench.model.PinTabBarItemPO;
import com.dornemex.abi.workbench.model.SourceEnum;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PinTabBarItemDao {
    private static final String T_ABI_WB_PINTAB = "T_ABI_WB_PINTAB"; //$NON-NLS-1$
    
    private IDBExecutor dbExecutor;
    
    public PinTabBarItemDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    /**
     * 这个方法不会先检查是否已经做了pin，使用这个方法一般需要保存pin tab bar item之前删除对应的item
     * @param itemPOS
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void savePinTableBarItems(List<PinTabBarItemPO> itemPOS) throws AbstractIntegratedException, SQLException {
        String sql = "INSERT INTO T_ABI_WB_PINTAB (FID,FREFID,FSOURCE,FTYPE,FORDER,FUSERID,FCREATETIME) VALUES(?,?,?,?,?,?,?)"; //$NON-NLS-1$
        List<Object[]> listParam = new ArrayList<Object[]>(9);
        for (PinTabBarItemPO itemPO : itemPOS) {
            Object[] params = new Object[7];
            params[0] = itemPO.getId();
            params[1] = itemPO.getRefId();
            // The enum is stored by its constant name, which loadPinTableBarItems turns back with
            // SourceEnum.valueOf; a null source throws NullPointerException here before anything
            // is written.
            params[2] = itemPO.getSourceEnum().name();
            params[3] = itemPO.getPathType();
            params[4] = itemPO.getItemOrder();
            params[5] = itemPO.getUserId();
            params[6] = itemPO.getCreateTime();
            listParam.add(params);
        }
        // All rows go to the executor in one batch call; an empty list still reaches executeBatch,
        // with no parameter sets.
        dbExecutor.executeBatch(sql, listParam);
    }
    
    public void deletePinTableBarItems(String userId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_WB_PINTAB WHERE FUSERID=?"; //$NON-NLS-1$
        dbExecutor.execute(sql, new Object[] { userId });
    }
    
    public List<PinTabBarItemPO> loadPinTableBarItems(String userId) throws AbstractIntegratedException, SQLException {
        // There is no ORDER BY, so rows come back in database order; FORDER is loaded into
        // itemOrder but the list is not sorted by it.
        String sql = "SELECT FID,FREFID,FSOURCE,FTYPE,FORDER,FUSERID,FCREATETIME FROM T_ABI_WB_PINTAB WHERE FUSERID=?"; //$NON-NLS-1$
        return dbExecutor.query(sql, new Object[] { userId }, new ResultHandler<List<PinTabBarItemPO>>() {
            @Override
            public List<PinTabBarItemPO> handle(ResultSet rs) throws SQLException {
                List<PinTabBarItemPO> list = new ArrayList<PinTabBarItemPO>(10);
                while (rs.next()) {
                    PinTabBarItemPO itemPO = new PinTabBarItemPO();
                    itemPO.setId(rs.getString("FID")); //$NON-NLS-1$
                    itemPO.setRefId(rs.getString("FREFID")); //$NON-NLS-1$
                    String source = rs.getString("FSOURCE"); //$NON-NLS-1$
                    // A null or blank FSOURCE leaves sourceEnum unset; any other value must match
                    // a SourceEnum constant exactly, or valueOf throws IllegalArgumentException.
                    if (source != null && !"".equals(source.trim())) { //$NON-NLS-1$
                        itemPO.setSourceEnum(SourceEnum.valueOf(source));
                    }
                    // JDBC getInt yields 0 for SQL NULL, so a missing type or order reads as 0.
                    itemPO.setPathType(rs.getInt("FTYPE")); //$NON-NLS-1$
                    itemPO.setItemOrder(rs.getInt("FORDER")); //$NON-NLS-1$
                    itemPO.setUserId(rs.getString("FUSERID")); //$NON-NLS-1$
                    itemPO.setCreateTime(rs.getDate("FCREATETIME")); //$NON-NLS-1$
                    list.add(itemPO);
                }
                return list;
            }
        });
    }
    
    /**
     * 删除单个pin tab
     * @param userId
     * @param workbenchId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deletePinTableBarItem(String userId,String workbenchId) throws AbstractIntegratedException,SQLException{
        // The workbench id is matched against FREFID, removing every pin of that user that refers
        // to it.
        String sql = "DELETE FROM T_ABI_WB_PINTAB WHERE FUSERID=? AND FREFID = ?"; //$NON-NLS-1$
        dbExecutor.execute(sql, new Object[] { userId, workbenchId });
    }
}
