/*
 * Extends Field with one extra property, an aggregation type name, which is stored and returned as
 * given without checks.
 */
package com.dornemex.abi.workbench.model.gpt;

/**
 * @Description: 度量字段信息对象
 */
public class MeasureField extends Field {

    private String aggregationTypeName;

    public String getAggregationTypeName() {
        return aggregationTypeName;
    }

    public void setAggregationTypeName(String aggregationTypeName) {
        this.aggregationTypeName = aggregationTypeName;
    }
}
