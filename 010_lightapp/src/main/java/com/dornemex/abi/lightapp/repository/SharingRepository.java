/*
 * Stores sharings of an analysis made by a creator. Deletion is logical, through FISDELETED. The
 * lookups by id, analysis and creator hide deleted rows, but the lookup through a sharing target
 * joins the target table and applies no deleted filter to either table. Logical deletion also
 * stamps FUPDATETIME, and the result from execute is passed back to the caller.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享
 */
public class SharingRepository extends AbstractRepository<SharingDO> {

    /**
     * A sharing whose deleted flag is set is not found by id here.
     */
    public SharingDO findById(long id) {
        String sql = getSelectedSql() + "WHERE FID = ? AND FISDELETED = ?";
        return query(sql, new Object[] { id, convertBoolToString(false) });
    }
    public List<SharingDO> findByAnalysisId(long analysisId) {
        String sql = getSelectedSql() + "WHERE FANALYSISID = ? AND FISDELETED = ?";
        return queryList(sql, new Object[] { analysisId, convertBoolToString(false) });
    }
    /**
     * Returns the creator's live sharings, newest first.
     */
    public List<SharingDO> findByCreatorId(String creatorId) {
        String sql = getSelectedSql() + "WHERE FCREATORID = ? AND FISDELETED = ? ORDER BY FCREATETIME DESC";
        return queryList(sql, new Object[] { creatorId, convertBoolToString(false) });
    }
    public SharingDO findBySharingTargetId(long sharingTargetId) {
        // The select columns are qualified with alias S, which must match the S in the join
        // condition. T is the sharing target table, and the filter is on the target's own FID.
        String sql = getSelectedSql("S") + "INNER JOIN " + TableHelper.T_ABI_APP_SHARING_TARGET
                + " T ON S.FID = T.FSHARINGID WHERE T.FID = ?";
        // Neither S.FISDELETED nor T.FISDELETED is checked, so this can still return a logically
        // deleted sharing.
        return query(sql, new Object[] { sharingTargetId });
    }

    public int logicDeleteById(long id) {
        // Unlike the other logical deletes shown, this one also sets FUPDATETIME to the current
        // time.
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ?, FUPDATETIME = ? WHERE FID = ?";
        // Returns the value reported by execute for the update.
        return execute(sql, new Object[] { convertBoolToString(true), new java.util.Date(), id });
    }

    @Override
    protected SharingDO getDO(ResultSet rs) throws SQLException {
        SharingDO sharingDO = new SharingDO();
        sharingDO.setId(rs.getLong("FID"));
        sharingDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        sharingDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        sharingDO.setAnalysisId(rs.getLong("FANALYSISID"));
        sharingDO.setCreatorId(rs.getString("FCREATORID"));
        sharingDO.setCreatorName(rs.getString("FCREATORNAME"));
        sharingDO.setAvatar(rs.getString("FAVATAR"));
        sharingDO.setUnionId(rs.getString("FUNIONID"));
        sharingDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        return sharingDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FANALYSISID", "FCREATORID", "FCREATORNAME", "FAVATAR", "FUNIONID", "FISDELETED" };
    }

    @Override
    protected Map<String, Object> getFieldValue(SharingDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FANALYSISID", objDO.getAnalysisId());
        result.put("FCREATORID", objDO.getCreatorId());
        result.put("FCREATORNAME", objDO.getCreatorName());
        result.put("FAVATAR", objDO.getAvatar());
        result.put("FUNIONID", objDO.getUnionId());
        result.put("FISDELETED", convertBoolToString(objDO.isDeleted()));
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(SharingDO.class);
    }
}
