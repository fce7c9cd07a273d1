/*
 * Describes one field of an entity. Name, display name, type, format, hide flag and precision are
 * fixed at construction, while group and pre-aggregation can be changed later.
 * DSMetaEntity.toMetaInfo copies the name, display name, type, hide flag and precision into
 * MetaInfo columns.
 */
package com.dornemex.abi.datasource.meta;

/**
 * A field of an entity of a data source.
 */
public class DSMetaProperty {

    private final String name;
    private final String displayName;
    private final DataType dataType;
    /**
     * Not carried into MetaInfo by DSMetaEntity.toMetaInfo.
     */
    private final String formatString;
    /**
     * Becomes the column's hidden flag in MetaInfo.
     */
    private final boolean hide;
    private final int precision;
    private String group;
    private boolean preAggregation;

    public DSMetaProperty(String name, String displayName, DataType dataType, String formatString, boolean hide,
            int precision) {
        this.name = name;
        this.displayName = displayName;
        this.dataType = dataType;
        this.formatString = formatString;
        this.hide = hide;
        this.precision = precision;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getFormatString() {
        return formatString;
    }

    public boolean isHide() {
        return hide;
    }

    public int getPrecision() {
        return precision;
    }

    /** the parent-child dimension the field belongs to */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isPreAggregation() {
        return preAggregation;
    }

    public void setPreAggregation(boolean preAggregation) {
        this.preAggregation = preAggregation;
    }
}
