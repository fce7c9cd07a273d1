/*
 * Describes one source table: its name, display alias and list of Field values. The list starts
 * empty.
 */
package com.dornemex.abi.workbench.model.gpt;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源中的一张表：表名、显示名和字段
 */
public class SourceTable {

    private String name;
    private String alias;
    /**
     * Starts as an empty list, so getFields returns non-null unless setFields(null) is called.
     */
    private List<Field> fields = new ArrayList<Field>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * 同名同显示名、没有字段的表
     */
    public SourceTable cloneEmptyTable() {
        // The copy gets its own new empty list, so adding fields to it leaves the original
        // untouched.
        SourceTable table = new SourceTable();
        table.setName(name);
        table.setAlias(alias);
        return table;
    }
}
