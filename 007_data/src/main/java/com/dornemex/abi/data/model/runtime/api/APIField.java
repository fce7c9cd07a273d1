/*
 * Mutable bean for one field of an API table: name, alias, a type from APIFieldType, and
 * precision. The three-argument constructor leaves precision at 0, and the no-argument constructor
 * leaves every field null or 0 until setters fill it.
 */
package com.dornemex.abi.data.model.runtime.api;

/**
 * 开放接口（程序数据集）字段
 */
public class APIField {

    private String name;

    private String alias;

    private APIFieldType dataType;

    /**
     * Precision stays 0 unless setPrecision is called; neither constructor sets it.
     */
    private int precision;

    public APIField() {
    }

    public APIField(String name, String alias, APIFieldType dataType) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
    }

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

    public APIFieldType getDataType() {
        return dataType;
    }

    public void setDataType(APIFieldType dataType) {
        this.dataType = dataType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
