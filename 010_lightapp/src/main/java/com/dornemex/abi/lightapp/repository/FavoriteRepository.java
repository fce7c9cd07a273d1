/*
 * Stores per-user favorite rows that link a union id to an analysis, with a flag column and an
 * FSEQ sort key. Lookups by analysis and by user, plus bulk deletes, all build SQL on the base
 * class helpers. The boolean flag goes through convertBoolToString on writes and on query
 * parameters, and through convertStringToBool on reads, so the stored form always comes from the
 * same helper pair.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏
 */
public class FavoriteRepository extends AbstractRepository<FavoriteDO> {

    /**
     * Expects at most one row per analysis and user pair and reads the result as a single object.
     */
    public FavoriteDO findByAnalysisIdAndUnionId(long analysisId, String unionId) {
        String sql = getSelectedSql() + "WHERE FANALYSISID = ? AND FUNIONID = ?";
        return query(sql, new Object[] { analysisId, unionId });
    }
    public List<FavoriteDO> findByAnalysisId(long analysisId) {
        String sql = getSelectedSql() + "WHERE FANALYSISID = ?";
        return queryList(sql, new Object[] { analysisId });
    }
    /**
     * Returns only rows whose flag is set, sorted by FSEQ ascending and then newest update first.
     * For example, two rows that both have seq 1 come back with the later FUPDATETIME first.
     */
    public List<FavoriteDO> findFavoriteByUnionId(String unionId) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? AND FISFAVORITE = ? ORDER BY FSEQ, FUPDATETIME DESC";
        // The true flag is passed through the same converter used for writes, so it matches the
        // stored string form.
        return queryList(sql, new Object[] { unionId, convertBoolToString(true) });
    }
    /**
     * Removes every user's row for the analysis, whether or not it is flagged.
     */
    public void deleteByAnalysisId(long analysisId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FANALYSISID = ?";
        execute(sql, new Object[] { analysisId });
    }
    public void deleteByAnalysisIdAndUnionId(long analysisId, String unionId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FANALYSISID = ? AND FUNIONID = ?";
        execute(sql, new Object[] { analysisId, unionId });
    }

    @Override
    protected FavoriteDO getDO(ResultSet rs) throws SQLException {
        FavoriteDO favoriteDO = new FavoriteDO();
        favoriteDO.setId(rs.getLong("FID"));
        favoriteDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        favoriteDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        favoriteDO.setAnalysisId(rs.getLong("FANALYSISID"));
        // getLong returns 0 when the column is SQL NULL, so an unset sharing target reads back as
        // 0.
        favoriteDO.setSharingTargetId(rs.getLong("FSHARINGTARGETID"));
        favoriteDO.setFavorite(convertStringToBool(rs.getString("FISFAVORITE")));
        favoriteDO.setUnionId(rs.getString("FUNIONID"));
        favoriteDO.setSourceUnionId(rs.getString("FSOURCEUNIONID"));
        favoriteDO.setSeq(rs.getLong("FSEQ"));
        return favoriteDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FANALYSISID", "FSHARINGTARGETID", "FISFAVORITE", "FUNIONID", "FSOURCEUNIONID", "FSEQ" };
    }

    @Override
    protected Map<String, Object> getFieldValue(FavoriteDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FANALYSISID", objDO.getAnalysisId());
        result.put("FSHARINGTARGETID", objDO.getSharingTargetId());
        result.put("FISFAVORITE", convertBoolToString(objDO.isFavorite()));
        result.put("FUNIONID", objDO.getUnionId());
        result.put("FSOURCEUNIONID", objDO.getSourceUnionId());
        result.put("FSEQ", objDO.getSeq());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(FavoriteDO.class);
    }
}
