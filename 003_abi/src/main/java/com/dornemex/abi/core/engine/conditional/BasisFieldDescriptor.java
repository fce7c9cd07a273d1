/*
 * Mutable holder for one field that a conditional rule refers to: a field reference string, an
 * aggregation string and an implicit flag, each exposed through plain getter and setter pairs with
 * no validation.
 */
package com.dornemex.abi.core.engine.conditional;

/**
 * 参与规则引用的依据字段
 */
public class BasisFieldDescriptor {

    private String fieldRef;

    private String aggregation;

    private boolean implicit;

    public String getFieldRef() {
        return fieldRef;
    }

    public void setFieldRef(String fieldRef) {
        this.fieldRef = fieldRef;
    }

    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }
}
