/*
 * Persists and reads table-level calculated fields through one IDBExecutor given to the
 * constructor, using SQL from CalcFieldSqlConstant. saveCalcFields replaces a resource's whole set
 * by deleting and then batch inserting, and addCalcField appends one row. Both write paths build
 * the same ten-value array, whose order must match INSERT_CALC_FIELD.
 */
package com.dornemex.abi.table.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.table.dao.ICalcFieldDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 表级计算字段访问实现
 *
 */
public class CalcFieldDaoImpl implements ICalcFieldDao {

    private final IDBExecutor dbExecutor;

    public CalcFieldDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void saveCalcFields(String resourceId, List<CalcField> calcFields)
            throws AbstractIntegratedException, SQLException {
        // The delete runs before the empty check, so null or an empty list removes every field of
        // the resource and inserts nothing.
        dbExecutor.execute(CalcFieldSqlConstant.DELETE_BY_RESOURCE_ID, new Object[]{resourceId});
        if (calcFields == null || calcFields.isEmpty()) {
            return;
        }
        // One call fetches ids for the whole list; for three fields fIDs[0], fIDs[1] and fIDs[2]
        // go to the fields in list order.
        String[] fIDs = dbExecutor.genStringId(CalcFieldSqlConstant.T_ABI_TABLE_CALC_FIELD,
                calcFields.size());
        List<Object[]> params = new ArrayList<>(calcFields.size());
        for (int i = 0; i < calcFields.size(); i++) {
            CalcField cf = calcFields.get(i);
            // A null sub-table name, description or number format is stored as a single space, and
            // a null type as the STRING value. The formula is passed as is, and both timestamps
            // are set to the current time.
            Object[] param = new Object[]{
                    fIDs[i],
                    resourceId,
                    cf.getSubTableName() != null ? cf.getSubTableName() : " ",
                    cf.getName(),
                    cf.getType() != null ? cf.getType().getValue() : DesigningDataType.STRING.getValue(),
                    cf.getFormula(),
                    new Date(),
                    new Date(),
                    cf.getBizDesc() != null ? cf.getBizDesc() : " ",
                    cf.getNumFormat() != null ? cf.getNumFormat() : " "
            };
            params.add(param);
        }
        // The batch insert runs only after every parameter array has been built.
        dbExecutor.executeBatch(CalcFieldSqlConstant.INSERT_CALC_FIELD, params);
    }

    @Override
    public List<CalcField> queryByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(CalcFieldSqlConstant.QUERY_BY_RESOURCE_ID, new Object[]{resourceId},
                new ResultHandler<List<CalcField>>() {
                    @Override
                    public List<CalcField> handle(ResultSet rs) throws SQLException {
                        List<CalcField> list = new ArrayList<>();
                        while (rs.next()) {
                            CalcField cf = new CalcField();
                            // FRESOUREID is copied into tableId, so the resource id used when
                            // saving comes back as the table id.
                            cf.setTableId(rs.getString("FRESOUREID"));
                            cf.setSubTableName(rs.getString("FSUBTABLENAME"));
                            cf.setName(rs.getString("FNAME"));
                            // DesigningDataType.getByValue turns the stored value back into the
                            // enum. Single-space placeholders written on save come back as a
                            // space, not null.
                            String typeValue = rs.getString("FTYPE");
                            cf.setType(DesigningDataType.getByValue(typeValue));
                            cf.setFormula(rs.getString("FFORMULA"));
                            cf.setCreateTime(rs.getTimestamp("FCREATETIME"));
                            cf.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
                            cf.setBizDesc(rs.getString("FBIZDESC"));
                            cf.setNumFormat(rs.getString("FNUMFORMAT"));
                            list.add(cf);
                        }
                        return list;
                    }
                });
    }

    @Override
    public void deleteByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(CalcFieldSqlConstant.DELETE_BY_RESOURCE_ID, new Object[]{resourceId});
    }

    @Override
    public void addCalcField(String resourceId, CalcField calcField)
            throws AbstractIntegratedException, SQLException {
        // Builds the same row shape with one generated id, but a null formula becomes an empty
        // string here. Nothing is deleted first, so each call adds a row.
        String[] fIDs = dbExecutor.genStringId(CalcFieldSqlConstant.T_ABI_TABLE_CALC_FIELD, 1);
        Object[] param = new Object[]{
                fIDs[0],
                resourceId,
                calcField.getSubTableName() != null ? calcField.getSubTableName() : " ",
                calcField.getName(),
                calcField.getType() != null ? calcField.getType().getValue() : DesigningDataType.STRING.getValue(),
                calcField.getFormula() != null ? calcField.getFormula() : "",
                new Date(),
                new Date(),
                calcField.getBizDesc() != null ? calcField.getBizDesc() : " ",
                calcField.getNumFormat() != null ? calcField.getNumFormat() : " "
        };
        dbExecutor.execute(CalcFieldSqlConstant.INSERT_CALC_FIELD, param);
    }
}
