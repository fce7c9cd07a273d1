/*
 * Holds a table name, a column name and an integer type code for one column; the code is either
 * given directly or mapped from a DataType, and all three values are fixed once the object is
 * built.
 */
package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.datasource.meta.DataType;

public class ColumnRef {
    private final String table;
    private final String column;
    private final int type;

    public ColumnRef(String table, String column, DataType type) {
        this.table = table;
        this.column = column;
        this.type = convertDataType(type);
    }

    public ColumnRef(String table, String column, int type) {
        this.table = table;
        this.column = column;
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public int getType() {
        return type;
    }

    /**
     * 将数据源字段类型转换为查询字段类型编码
     */
    private int convertDataType(DataType dataType) {
        // INT and NUMBER share code 2, while DATE, DATETIME and BOOLEAN each get their own code.
        // Any other value falls through to 1, and a null DataType throws NullPointerException from
        // the switch.
        switch (dataType) {
            case INT:
            case NUMBER:
                return 2;
            case DATE:
                return 4;
            case DATETIME:
                return 3;
            case BOOLEAN:
                return 6;
            default:
                return 1;
        }
    }

}
