/*
 * Links a field of one table to a field of another as four strings. Direction matters: swapping
 * from and to describes a different relation.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * 数据源中两张表的关联：from表的字段关联to表的字段
 */
public class Relation {

    /**
     * equals is not overridden, so two Relation objects with the same four values are still
     * unequal.
     */
    private String fromEntity;
    private String fromProperty;
    private String toEntity;
    private String toProperty;

    public String getFromEntity() {
        return fromEntity;
    }

    public void setFromEntity(String fromEntity) {
        this.fromEntity = fromEntity;
    }

    public String getFromProperty() {
        return fromProperty;
    }

    public void setFromProperty(String fromProperty) {
        this.fromProperty = fromProperty;
    }

    public String getToEntity() {
        return toEntity;
    }

    public void setToEntity(String toEntity) {
        this.toEntity = toEntity;
    }

    public String getToProperty() {
        return toProperty;
    }

    public void setToProperty(String toProperty) {
        this.toProperty = toProperty;
    }
}
