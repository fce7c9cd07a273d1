/*
 * Persists calculated fields per resource through IDBExecutor. Inserts, updates and deletes fill
 * parameter arrays positionally into the SQL from CalcFieldSqlConstant, and queries map result
 * columns back into CalcField objects. saveCalcFields replaces a resource's whole set, while
 * addCalcField, updateCalcField and deleteCalcField each change one row. Before writing, optional
 * text columns get a single space and a missing type gets STRING.
 */
package com.dornemex.abi.chart.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.DesigningDataType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalcFieldDaoImpl implements ICalcFieldDao {

    private final IDBExecutor dbExecutor;

    public CalcFieldDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void saveCalcFields(String resourceId, List<CalcField> calcFields)
            throws AbstractIntegratedException, SQLException {
        // 先删除该资源的所有计算字段
        String deleteSql = CalcFieldSqlConstant.DELETE_BY_RESOURCE_ID;
        // Deleting first makes this a full replacement, so a null or empty list leaves the
        // resource with no calculated fields.
        dbExecutor.execute(deleteSql, new Object[]{resourceId});

        if (calcFields == null || calcFields.isEmpty()) {
            return;
        }

        // 批量插入计算字段
        String insertSql = CalcFieldSqlConstant.INSERT_CALC_FIELD;
        // One call reserves as many ids as there are fields, and FIDs[i] is paired with
        // calcFields.get(i) below.
        String[] FIDs = dbExecutor.genStringId(CalcFieldSqlConstant.T_ABI_TABLE_CALC_FIELD, calcFields.size());
        List<Object[]> params = new ArrayList<>(calcFields.size());

        for (int i = 0; i < calcFields.size(); i++) {
            CalcField cf = calcFields.get(i);
            // The value order must match the placeholders of INSERT_CALC_FIELD. Subtable,
            // description and number format fall back to a single space, and a null type falls
            // back to STRING. The create and modified times both get the current time. The formula
            // is passed as given, so a null formula stays null here.
            Object[] param = new Object[]{
                FIDs[i],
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
        // All rows go in one batch call, after every parameter array has been built.
        dbExecutor.executeBatch(insertSql, params);
    }

    @Override
    public List<CalcField> queryByResourceId(String resourceId)
            throws AbstractIntegratedException, SQLException {
        String sql = CalcFieldSqlConstant.QUERY_BY_RESOURCE_ID;
        // A new list is built on each call, so an unknown resource gives an empty list.
        return dbExecutor.query(sql, new Object[]{resourceId}, new ResultHandler<List<CalcField>>() {
            @Override
            public List<CalcField> handle(ResultSet rs) throws SQLException {
                List<CalcField> list = new ArrayList<>();
                while (rs.next()) {
                    CalcField cf = new CalcField();
                    cf.setId(rs.getString("FID"));
                    // The FRESOUREID column holds the owning resource id and is stored in the
                    // tableId property.
                    cf.setTableId(rs.getString("FRESOUREID"));
                    cf.setSubTableName(rs.getString("FSUBTABLENAME"));
                    cf.setName(rs.getString("FNAME"));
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
    public void deleteByResourceId(String resourceId) throws AbstractIntegratedException, SQLException {
        String sql = CalcFieldSqlConstant.DELETE_BY_RESOURCE_ID;
        dbExecutor.execute(sql, new Object[]{resourceId});
    }

    @Override
    public void addCalcField(String resourceId, CalcField calcField) throws AbstractIntegratedException, SQLException {
        String insertSql = CalcFieldSqlConstant.INSERT_CALC_FIELD;
        String[] FIDs = dbExecutor.genStringId(CalcFieldSqlConstant.T_ABI_TABLE_CALC_FIELD, 1);
        // Uses the same column order and defaults as saveCalcFields, except that a null formula is
        // written as an empty string.
        Object[] param = new Object[]{
                FIDs[0],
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
        dbExecutor.execute(insertSql, param);
    }

    @Override
    public void deleteCalcField(String id) throws AbstractIntegratedException, SQLException {
        String sql = CalcFieldSqlConstant.DELETE_BY_ID;
        dbExecutor.execute(sql, new Object[]{id});
    }

    @Override
    public void updateCalcField(CalcField calcField) throws AbstractIntegratedException, SQLException {
        String sql = CalcFieldSqlConstant.UPDATE_CALC_FIELD;
        // The row id comes last, to fill the WHERE placeholder. Only the modified time is set to
        // the current time, and no create time is passed.
        Object[] param = new Object[]{
                calcField.getSubTableName() != null ? calcField.getSubTableName() : " ",
                calcField.getName(),
                calcField.getType() != null ? calcField.getType().getValue() : DesigningDataType.STRING.getValue(),
                calcField.getFormula() != null ? calcField.getFormula() : "",
                new Date(),
                calcField.getBizDesc() != null ? calcField.getBizDesc() : " ",
                calcField.getNumFormat() != null ? calcField.getNumFormat() : " ",
                calcField.getId()
        };
        dbExecutor.execute(sql, param);
    }
}
