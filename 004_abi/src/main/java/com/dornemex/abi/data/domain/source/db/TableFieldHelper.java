/*
 * Keeps one helper per AppType in a static map and supplies the shared loops that fill a Table
 * with fields from different sources. register and getInstance share that map, so a helper must be
 * registered for an AppType before getInstance can return it; otherwise null comes back. Each
 * public parse method walks its source (a ResultSet, an ODPS TableSchema or ResultSetMetaData). It
 * hands type mapping for one column to a subclass hook, then sets the name on the returned field,
 * plus the display name for FlyDB.
 */
package com.dornemex.abi.data.domain.source.db;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.FlyDBTable;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字段/表 构造工具类
 */
public abstract class TableFieldHelper<T extends AbstractField> {

    /**
     * A second register for the same AppType replaces the first helper.
     */
    private static final Map<AppType, TableFieldHelper> fieldFactoryMap = new HashMap<>(16);

    public static void register(AppType appType, TableFieldHelper factoryClass) {
        fieldFactoryMap.put(appType, factoryClass);
    }

    public static <T extends AbstractField> TableFieldHelper<T> getInstance(AppType appType) {
        return fieldFactoryMap.get(appType);
    }

    protected abstract T initialize(ResultSetMetaData metaData, int columnIdx, Table<T> table) throws SQLException;

    protected abstract T doParseHiveSparkField(ResultSet rs, Table<T> table) throws SQLException;

    protected abstract T doParseFlyDBField(ResultSet rs, Table<T> table) throws SQLException;

    protected abstract T doParseAliyunField(Column column) throws SQLException;

    public void parseFlyDBFields(ResultSet rs, Table<T> table) throws SQLException {
        // The cast means the table passed in must be a FlyDBTable.
        FlyDBTable flyDBTable = (FlyDBTable) table;
        while (rs.next()) {
            String name = rs.getString("column_name");
            String alias = rs.getString("column_alias");
            // The alias wins when it is non-empty, e.g. name "amt" with alias "Amount" shows
            // "Amount"; an empty or null alias falls back to the name.
            String displayName = StringUtils.isEmpty(alias) ? name : alias;
            String cosmicType = rs.getString("column_type_desc");
            // Rows whose column_type_desc is "3" or "4" produce no field; their column_reference
            // and display name go to addEntryName instead.
            if ("3".equals(cosmicType)|| "4".equals(cosmicType)) {
                flyDBTable.addEntryName(rs.getString("column_reference"), displayName);
                continue;
            }
            // The hook decides whether the field joins the table; name and display name are set
            // here either way.
            AbstractField field = doParseFlyDBField(rs, table);
            field.setName(name);
            field.setDisplayName(displayName);
        }
    }

    public void parseHiveSparkFields(ResultSet rs, Table<T> table) throws SQLException {
        Set<String> fieldList = new HashSet<>();
        while (rs.next()) {
            String columnName = rs.getString(1);
            // Reading stops, rather than skips, at the first empty name, a name containing "#", a
            // repeated name or a missing type. Only the leading run of plain column rows becomes
            // fields, e.g. names a, b, "", c yield a and b.
            if ("".equals(columnName) || columnName.contains("#") || !fieldList.add(columnName)) {
                break;
            }
            String columnType = rs.getString(2);
            if (columnType == null) {
                break;
            }
            AbstractField field = doParseHiveSparkField(rs, table);
            field.setName(columnName);
        }
    }

    public void parseAliyunFieldTypes(TableSchema tableSchema, Table<T> table) throws SQLException {
        List<Column> columns = tableSchema.getColumns();
        for (Column column : columns) {
            // Unlike the other loops, this one adds every field to the table itself, whatever its
            // DataType.
            T field = doParseAliyunField(column);
            field.setName(column.getName());
            table.addField(field);
        }
    }

    /**
     * 给table填充字段信息
     *
     * @param metaData    MetaData
     * @param table       DBTable
     * @throws SQLException SQLException
     */
    public void initialTableFields(ResultSetMetaData metaData, Table<T> table) throws SQLException {
        // Without a database type, labels are used unchanged.
        initialTableFields(metaData, table, null);
    }


    /**
     * 给table填充字段信息
     *
     * @param metaData    MetaData
     * @param table       DBTable
     * @throws SQLException SQLException
     */
    public void initialTableFields(ResultSetMetaData metaData, Table<T> table, DBSource.DBType dbType) throws SQLException {
        int columnCount = metaData.getColumnCount();
        // FYI:JDBC 资源集合列索引从1开始
        for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
            // initialize decides whether the field joins the table; here only its name is set,
            // from the column label, which is the alias when the query gives one.
            AbstractField field = initialize(metaData, columnIndex, table);
            if (field != null) {
                // field associateName
                String columnAssociateName = metaData.getColumnLabel(columnIndex);
                // 若为hive 取AS 之后的字符
                if (dbType == DBSource.DBType.HIVE) {
                    columnAssociateName = columnAssociateName.substring(2);
                }
                field.setName(columnAssociateName);
            }
        }

    }
}
