/*
 * Records which users may view which analyses, one row per analysis and union id pair. It can
 * return either bare analysis ids for a user or full permission rows for an analysis. An
 * analysis's grants are removed together in one delete.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.analysis.PermissionInfoDO;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分析的查看权限（授权给用户的分析）
 */
public class PermissionRepository extends AbstractRepository<PermissionInfoDO> {

    /**
     * 用户被授权查看的分析id
     */
    public List<Long> findByUnionId(String unionId) {
        // Selects just the analysis id column, so getDO cannot be used and a custom getter maps
        // each row to a Long.
        String sql = "SELECT FANALYSISID FROM " + getTable() + " WHERE FUNIONID = ?";
        return queryList(sql, new Object[] { unionId }, new IResultGetter<Long>() {
            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FANALYSISID");
            }
        });
    }

    public List<PermissionInfoDO> findByAnalysisId(long analysisId) {
        String sql = getSelectedSql() + "WHERE FANALYSISID = ?";
        return queryList(sql, new Object[] { analysisId });
    }

    /**
     * Deletes every grant for the analysis across all users.
     */
    public void removeByAnalysisId(long analysisId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FANALYSISID = ?";
        execute(sql, new Object[] { analysisId });
    }

    @Override
    protected PermissionInfoDO getDO(ResultSet rs) throws SQLException {
        PermissionInfoDO permissionInfoDO = new PermissionInfoDO();
        permissionInfoDO.setId(rs.getLong("FID"));
        permissionInfoDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        permissionInfoDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // A NULL analysis id would read back as 0.
        permissionInfoDO.setAnalysisId(rs.getLong("FANALYSISID"));
        permissionInfoDO.setUnionId(rs.getString("FUNIONID"));
        return permissionInfoDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FANALYSISID", "FUNIONID" };
    }

    @Override
    protected Map<String, Object> getFieldValue(PermissionInfoDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FANALYSISID", objDO.getAnalysisId());
        result.put("FUNIONID", objDO.getUnionId());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(PermissionInfoDO.class);
    }
}
