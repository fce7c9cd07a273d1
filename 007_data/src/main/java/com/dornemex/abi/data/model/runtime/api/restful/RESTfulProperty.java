/*
 * Bean for one property of a RESTful entity. Its type is held as a DesigningDataType, not an
 * APIFieldType.
 */
package com.dornemex.abi.data.model.runtime.api.restful;

import com.dornemex.abi.data.model.designtime.DesigningDataType;

/**
 * RESTful数据集返回的实体属性
 */
public class RESTfulProperty {

    private String name;

    private String alias;

    private DesigningDataType dataType;

    /**
     * Precision is a primitive int, so it reads as 0 when never set.
     */
    private int precision;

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

    public DesigningDataType getDataType() {
        return dataType;
    }

    public void setDataType(DesigningDataType dataType) {
        this.dataType = dataType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
