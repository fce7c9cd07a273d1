/*
 * Stores likes on a sharing target, one row per liker's open id, along with the liker's display
 * name and avatar as they were when the like was saved. Reads list a target's likes newest first
 * or fetch one user's like. Removal is physical, by row id.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.share.PraiseDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 赞
 */
public class PraiseRepository extends AbstractRepository<PraiseDO> {

    /**
     * Newest likes come first because of the descending FCREATETIME order.
     */
    public List<PraiseDO> findBySharingTargetId(long sharingTargetId) {
        String sql = getSelectedSql() + "WHERE FSHARINGTARGETID = ? ORDER BY FCREATETIME DESC";
        return queryList(sql, new Object[] { sharingTargetId });
    }
    /**
     * Used to find the like an open id left on one target; the result is read as a single row.
     */
    public PraiseDO findBySharingTargetIdAndOpenId(long sharingTargetId, String openId) {
        String sql = getSelectedSql() + "WHERE FSHARINGTARGETID = ? AND FOPENID = ?";
        return query(sql, new Object[] { sharingTargetId, openId });
    }
    /**
     * Physical delete; there is no deleted flag on this table.
     */
    public void deleteById(long id) {
        String sql = "DELETE FROM " + getTable() + " WHERE FID = ?";
        execute(sql, new Object[] { id });
    }

    @Override
    protected PraiseDO getDO(ResultSet rs) throws SQLException {
        PraiseDO praiseDO = new PraiseDO();
        praiseDO.setId(rs.getLong("FID"));
        praiseDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        praiseDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // getLong gives 0 if the target id column is NULL.
        praiseDO.setSharingTargetId(rs.getLong("FSHARINGTARGETID"));
        praiseDO.setOpenId(rs.getString("FOPENID"));
        praiseDO.setUserName(rs.getString("FUSERNAME"));
        praiseDO.setAvatar(rs.getString("FAVATAR"));
        return praiseDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FSHARINGTARGETID", "FOPENID", "FUSERNAME", "FAVATAR" };
    }

    @Override
    protected Map<String, Object> getFieldValue(PraiseDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FSHARINGTARGETID", objDO.getSharingTargetId());
        result.put("FOPENID", objDO.getOpenId());
        result.put("FUSERNAME", objDO.getUserName());
        result.put("FAVATAR", objDO.getAvatar());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(PraiseDO.class);
    }
}
