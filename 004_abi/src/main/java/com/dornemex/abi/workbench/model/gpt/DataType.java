/*
 * Field data types, persisted as their names and read back with valueOf, which throws on unknown
 * names.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * @Description: 字段数据类型
 */
public enum DataType {
    STRING,
    NUMBER,
    DATE;

    public String toPersistence() {
        return this.name();
    }

    public static DataType fromPersistence(String name) {
        return valueOf(name);
    }
}
