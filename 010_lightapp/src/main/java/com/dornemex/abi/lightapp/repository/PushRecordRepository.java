/*
 * Maps the analysis records produced by scheduled pushes, linking an analysis id to a union id.
 * Apart from the shared mapping contract, the only custom operation is a bulk physical delete by
 * analysis id.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.push.PushRecordDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定时推送生成的分析记录
 */
public class PushRecordRepository extends AbstractRepository<PushRecordDO> {

    /**
     * Removes every push record for the analysis, for all users.
     */
    public void deleteByAnalysisId(long analysisId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FANALYSISID = ?";
        execute(sql, new Object[] { analysisId });
    }

    @Override
    protected PushRecordDO getDO(ResultSet rs) throws SQLException {
        PushRecordDO pushRecordDO = new PushRecordDO();
        pushRecordDO.setId(rs.getLong("FID"));
        pushRecordDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        pushRecordDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // getLong maps a NULL analysis id to 0.
        pushRecordDO.setAnalysisId(rs.getLong("FANALYSISID"));
        pushRecordDO.setUnionId(rs.getString("FUNIONID"));
        return pushRecordDO;
    }

    @Override
    protected String[] getFields() {
        // The column list feeds the base class's generated SQL and must stay in step with getDO
        // and getFieldValue.
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FANALYSISID", "FUNIONID" };
    }

    @Override
    protected Map<String, Object> getFieldValue(PushRecordDO objDO) {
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
        return TableHelper.getTableName(PushRecordDO.class);
    }
}
