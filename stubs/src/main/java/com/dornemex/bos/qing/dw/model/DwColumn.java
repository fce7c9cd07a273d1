// Stand-in for the host data warehouse's result column (com.dornemex.bos.qing.dw.model).
package com.dornemex.bos.qing.dw.model;

public class DwColumn {

    private final String columnName;
    private final String columnLabel;

    public DwColumn(String columnName, String columnLabel) {
        this.columnName = columnName;
        this.columnLabel = columnLabel;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnLabel() {
        return columnLabel;
    }
}
