/*
 * One candidate value for a filter, with the field it belongs to, a name, a score and a reason,
 * held as plain get/set properties.
 */
package com.dornemex.abi.ai.recall.model.dto;

/**
 * 过滤值候选
 */
public class FilterValueItemDTO {

    private String value;
    private String fieldName;
    private String name;
    /**
     * A primitive float, so an unset score reads 0.0 rather than null; no range is enforced here.
     */
    private float score;
    private String reason;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
