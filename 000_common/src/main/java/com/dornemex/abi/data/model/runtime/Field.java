/*
 * Carries the metadata of one column read from a data source. On top of what AbstractField holds,
 * it adds the platform data type, the database's own type name, the JDBC Java class name and the
 * precision. All four are plain values with no checks, and precision stays 0 until it is set.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.data.domain.source.db.AbstractField;
import com.dornemex.abi.datasource.meta.DataType;

/**
 * 从数据源读到的一个字段：数据类型、数据库中的原生类型名、JDBC 列的 Java 类名与精度。
 */
public class Field extends AbstractField {

    private DataType dataType;

    private String nativeDataType;

    private String className;

    private int precision;

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getNativeDataType() {
        return nativeDataType;
    }

    public void setNativeDataType(String nativeDataType) {
        this.nativeDataType = nativeDataType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
