package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.util.List;

/**
 * 数据目录字段
 */
public class CatalogFieldEntity {

    private String fieldName;
    private String alias;
    private String type;
    private List<String> sampleValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getSampleValue() {
        return sampleValue;
    }

    public void setSampleValue(List<String> sampleValue) {
        this.sampleValue = sampleValue;
    }
}
