/*
 * Types are persisted by exact constant name; fromPersistance uses valueOf, so an unknown or
 * renamed name throws.
 */
package com.dornemex.abi.data.model.designtime;

/**
 * 参数/字段类型
 */
public enum ParameterDataType {

    BOOLEAN,
    INT,
    NUMBER,
    DATE,
    DATETIME,
    STRING,
    CURSOR

    ; 

    public String toPersistance() {
        return this.name();
    }

    public static ParameterDataType fromPersistance(String name) {
        return ParameterDataType.valueOf(name);
    }

}
