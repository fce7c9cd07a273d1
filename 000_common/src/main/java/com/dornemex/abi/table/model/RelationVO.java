/*
 * Carries one relation of a data model as plain strings: the from end and the to end each name an
 * entity and a property, and each of these four names has its own alias. There is no logic; values
 * pass in and out unchanged and may be null, so nothing here checks that the two ends or an entity
 * and its property belong together.
 */
package com.dornemex.abi.table.model;

/**
 * 数据模型中两张表之间的一条关联，带表与字段的别名
 */
public class RelationVO {

    /**
     * The four from fields mirror the four to fields below, one set for each end.
     */
    private String fromEntity;
    private String fromEntityAlias;
    private String fromProperty;
    private String fromPropertyAlias;
    private String toEntity;
    private String toEntityAlias;
    private String toProperty;
    private String toPropertyAlias;
    /**
     * Stored and returned exactly as given; nothing in this class reads it.
     */
    private String related;

    public String getFromEntity() {
        return fromEntity;
    }

    public void setFromEntity(String fromEntity) {
        this.fromEntity = fromEntity;
    }

    public String getFromEntityAlias() {
        return fromEntityAlias;
    }

    public void setFromEntityAlias(String fromEntityAlias) {
        this.fromEntityAlias = fromEntityAlias;
    }

    public String getFromProperty() {
        return fromProperty;
    }

    public void setFromProperty(String fromProperty) {
        this.fromProperty = fromProperty;
    }

    public String getFromPropertyAlias() {
        return fromPropertyAlias;
    }

    public void setFromPropertyAlias(String fromPropertyAlias) {
        this.fromPropertyAlias = fromPropertyAlias;
    }

    public String getToEntity() {
        return toEntity;
    }

    public void setToEntity(String toEntity) {
        this.toEntity = toEntity;
    }

    public String getToEntityAlias() {
        return toEntityAlias;
    }

    public void setToEntityAlias(String toEntityAlias) {
        this.toEntityAlias = toEntityAlias;
    }

    public String getToProperty() {
        return toProperty;
    }

    public void setToProperty(String toProperty) {
        this.toProperty = toProperty;
    }

    public String getToPropertyAlias() {
        return toPropertyAlias;
    }

    public void setToPropertyAlias(String toPropertyAlias) {
        this.toPropertyAlias = toPropertyAlias;
    }

    public String getRelated() {
        return related;
    }

    public void setRelated(String related) {
        this.related = related;
    }
}
