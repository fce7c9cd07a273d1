/*
 * Plain bean for one field of a source table: its name, a display alias and its DataType. All
 * three are null until their setters run, because no constructor takes them.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * 数据源表中的一个字段
 */
public class Field {

    private String name;
    private String alias;
    private DataType dataType;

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

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
