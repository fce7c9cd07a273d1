/*
 * Maps the per-user configuration table to ConfigDO and back, keyed by a union id. The shared base
 * class builds the select text from getFields(), turns each row into an object through getDO(),
 * and takes column values for writes from getFieldValue(). The two enum columns are stored in
 * their persisted string form and converted on both reads and writes.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.config.AgreementStatusEnum;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeEnum;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户配置
 */
public class ConfigRepository extends AbstractRepository<ConfigDO> {

    /**
     * Appends the filter straight after the base select text, so that text must end with a
     * separator. Returns the single config row for the union id.
     */
    public ConfigDO findByUnionId(String unionId) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ?";
        return query(sql, new Object[] { unionId });
    }

    @Override
    protected ConfigDO getDO(ResultSet rs) throws SQLException {
        ConfigDO configDO = new ConfigDO();
        configDO.setId(rs.getLong("FID"));
        configDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        configDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        configDO.setUnionId(rs.getString("FUNIONID"));
        // Both enum columns are read as strings and turned back into enum values by their
        // fromPersistance methods.
        configDO.setVisitedViewType(VisitedViewTypeEnum.fromPersistance(rs.getString("FVISITEDVIEWTYPE")));
        configDO.setAgreementStatus(AgreementStatusEnum.fromPersistance(rs.getString("FAGREEMENTSTATUS")));
        return configDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FUNIONID", "FVISITEDVIEWTYPE", "FAGREEMENTSTATUS" };
    }

    @Override
    protected Map<String, Object> getFieldValue(ConfigDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FUNIONID", objDO.getUnionId());
        // A missing enum is written as SQL NULL instead of calling toPersistance on null. The keys
        // here must match the names in getFields().
        result.put("FVISITEDVIEWTYPE", objDO.getVisitedViewType() == null ? null : objDO.getVisitedViewType().toPersistance());
        result.put("FAGREEMENTSTATUS", objDO.getAgreementStatus() == null ? null : objDO.getAgreementStatus().toPersistance());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(ConfigDO.class);
    }
}
