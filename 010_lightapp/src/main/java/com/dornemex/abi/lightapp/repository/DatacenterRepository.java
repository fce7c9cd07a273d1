/*
 * Maps the dataset table to DatacenterDO, with lookups by numeric id or by the dataset UUID
 * string. Row reading, column listing and write values follow the same contract as the other
 * repositories. The product type column is the one field whose parse failure is tolerated, so a
 * row with a bad value still loads with every other column filled.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.analysis.ProductType;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据集
 */
public class DatacenterRepository extends AbstractRepository<DatacenterDO> {

    public DatacenterDO findById(long id) {
        String sql = getSelectedSql() + "WHERE FID = ?";
        return query(sql, new Object[] { id });
    }
    /**
     * Looks up a dataset by its UUID string rather than the numeric FID. The result is read as a
     * single row.
     */
    public DatacenterDO findByDatacenterUUID(String datacenterUUID) {
        String sql = getSelectedSql() + "WHERE FDATACENTERUUID = ?";
        return query(sql, new Object[] { datacenterUUID });
    }

    @Override
    protected DatacenterDO getDO(ResultSet rs) throws SQLException {
        DatacenterDO datacenterDO = new DatacenterDO();
        datacenterDO.setId(rs.getLong("FID"));
        datacenterDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        datacenterDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // The try block wraps only the product type conversion, so the columns read after it are
        // still set when parsing fails.
        try {
            datacenterDO.setProductType(ProductType.fromPersistance(rs.getString("FPRODUCTTYPE")));
        } catch (PersistentModelParseException e) {
            // an unparseable product type is left unset
        }
        datacenterDO.setDatacenterUUID(rs.getString("FDATACENTERUUID"));
        datacenterDO.setAccountName(rs.getString("FACCOUNTNAME"));
        return datacenterDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FPRODUCTTYPE", "FDATACENTERUUID", "FACCOUNTNAME" };
    }

    @Override
    protected Map<String, Object> getFieldValue(DatacenterDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        // Writes NULL when no product type is set; otherwise the persisted string form is stored.
        result.put("FPRODUCTTYPE", objDO.getProductType() == null ? null : objDO.getProductType().toPersistance());
        result.put("FDATACENTERUUID", objDO.getDatacenterUUID());
        result.put("FACCOUNTNAME", objDO.getAccountName());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(DatacenterDO.class);
    }
}
