/*
 * TableFieldHelper for Field that turns column descriptions from several kinds of source into
 * typed fields. initialize works from JDBC ResultSetMetaData and first passes special types
 * through AbstractDBTableCreator.convertToStr4SpecialType. The Hive/Spark and FlyDB methods read
 * one row of a column listing, and the Aliyun method reads an ODPS Column. The first three add a
 * field to the table only when a DataType is found, but return the field either way. The Aliyun
 * method adds nothing; the base class's parseAliyunFieldTypes does that.
 */
package com.dornemex.abi.data.domain.source.db;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.jdbc.utils.JdbcColumn;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Qing 字段/表 构造工具类
 */
public class QingTableFieldHelper extends TableFieldHelper<Field> {

    @Override
    public Field initialize(ResultSetMetaData metaData, int columnIdx, Table<Field> table) throws SQLException {
        Field field = new Field();

        // original className for OTHER type use
        String className = metaData.getColumnClassName(columnIdx);
        field.setClassName(className);

        // 设置length来源精度Precision
        field.setPrecision(metaData.getPrecision(columnIdx));

        // setNativeDataType
        field.setNativeDataType(metaData.getColumnTypeName(columnIdx));

        int type = metaData.getColumnType(columnIdx);
        type = AbstractDBTableCreator.convertToStr4SpecialType(type, className);

        // Type lookup falls back in order: first the JDBC type code, then the column class name,
        // then the class name read as a Hive type string.
        DataType dataType = null;
        if (DataTypeUtil.checkSqlTypes(type)) {
            dataType = DataTypeUtil.parseDataType(type);
        } else if (DataTypeUtil.checkClassNameTypes(className)) {
            dataType = DataTypeUtil.parseDataType(className);
        } else {
            dataType = DataTypeUtil.parseHiveDataType(className);
        }

        // A field without a DataType is still returned, so initialTableFields still names it, but
        // the table never holds it.
        if (dataType != null) {
            field.setDataType(dataType);
            table.addField(field);
            return field;
        }
        return field;
    }

    @Override
    protected Field doParseHiveSparkField(ResultSet rs, Table<Field> table) throws SQLException {
        Field field = new Field();
        // The second column of the row holds the type string, which is also kept as the native
        // type.
        String columnType = rs.getString(2);
        field.setNativeDataType(columnType);
        DataType dataType = DataTypeUtil.parseHiveDataType(columnType);
        if (dataType != null) {
            field.setDataType(dataType);
            table.addField(field);
        }
        return field;
    }

    @Override
    protected Field doParseFlyDBField(ResultSet rs, Table<Field> table) throws SQLException {
        Field field = new Field();
        String baseType = rs.getString("column_type");
        field.setNativeDataType(baseType);
        DataType dataType = DataTypeUtil.parseSuperQueryDataType(baseType);
        if (dataType != null) {
            field.setDataType(dataType);
            table.addField(field);
        }
        return field;
    }

    @Override
    protected Field doParseAliyunField(Column column) throws SQLException {
        Field field = new Field();
        // The ODPS type is mapped to a JDBC code and then to a DataType, and the result is set
        // even when null, because the caller adds the field unconditionally.
        OdpsType odpsType = column.getTypeInfo().getOdpsType();
        // set NativeDBType
        field.setNativeDataType(odpsType.name());
        // set DataType
        int jdbcType = JdbcColumn.odpsTypeToSqlType(odpsType);
        DataType dataType = DataTypeUtil.parseDataType(jdbcType);
        field.setDataType(dataType);
        // set 扩展属性 className
        field.setClassName(JdbcColumn.columnClassName(odpsType));
        return field;
    }
}
