/*
 * Stores the receivers of a sharing, one row per receiver id under a sharing id. Rows are
 * soft-deleted through FISDELETED. findBySharingId hides deleted rows but findById does not, so a
 * caller that fetches by id sees deleted targets too. The logical delete methods set only the
 * flag, leaving FUPDATETIME as it was.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.share.SharingTargetDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享对象
 */
public class SharingTargetRepository extends AbstractRepository<SharingTargetDO> {

    /**
     * Returns the row even if it has been logically deleted.
     */
    public SharingTargetDO findById(long id) {
        String sql = getSelectedSql() + "WHERE FID = ?";
        return query(sql, new Object[] { id });
    }
    /**
     * Lists only the live receivers of the sharing.
     */
    public List<SharingTargetDO> findBySharingId(long sharingId) {
        String sql = getSelectedSql() + "WHERE FSHARINGID = ? AND FISDELETED = ?";
        return queryList(sql, new Object[] { sharingId, convertBoolToString(false) });
    }
    /**
     * Marks every receiver of the sharing as deleted at once.
     */
    public void logicDeleteBySharingId(long sharingId) {
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ? WHERE FSHARINGID = ?";
        execute(sql, new Object[] { convertBoolToString(true), sharingId });
    }

    public void logicDeleteById(long id) {
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ? WHERE FID = ?";
        execute(sql, new Object[] { convertBoolToString(true), id });
    }

    @Override
    protected SharingTargetDO getDO(ResultSet rs) throws SQLException {
        SharingTargetDO sharingTargetDO = new SharingTargetDO();
        sharingTargetDO.setId(rs.getLong("FID"));
        sharingTargetDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        sharingTargetDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // A NULL sharing id reads back as 0.
        sharingTargetDO.setSharingId(rs.getLong("FSHARINGID"));
        sharingTargetDO.setReceiverId(rs.getString("FRECEIVERID"));
        sharingTargetDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        return sharingTargetDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FSHARINGID", "FRECEIVERID", "FISDELETED" };
    }

    @Override
    protected Map<String, Object> getFieldValue(SharingTargetDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FSHARINGID", objDO.getSharingId());
        result.put("FRECEIVERID", objDO.getReceiverId());
        // The deleted flag is written as a converted string.
        result.put("FISDELETED", convertBoolToString(objDO.isDeleted()));
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(SharingTargetDO.class);
    }
}
