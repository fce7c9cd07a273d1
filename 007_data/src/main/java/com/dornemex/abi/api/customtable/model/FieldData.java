/*
 * The name is fixed at construction, while the value can be replaced through setValue, which
 * TableRowObject uses to update a field in place.
 */
package com.dornemex.abi.api.customtable.model;

/**
 * 数据行中一个字段的值
 */
public class FieldData {

    private String name;

    private Object value;

    public FieldData(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
