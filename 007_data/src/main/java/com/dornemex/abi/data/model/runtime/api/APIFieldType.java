/*
 * Six field types whose persisted form is exactly the constant name that toPersistance returns.
 */
package com.dornemex.abi.data.model.runtime.api;

/**
 * 开放接口字段类型，持久化为枚举名（与DesigningDataType.fromPersistence对应）
 */
public enum APIFieldType {

    STRING,
    NUMBER,
    INT,
    BOOLEAN,
    DATE,
    DATETIME;

    public String toPersistance() {
        return name();
    }
}
