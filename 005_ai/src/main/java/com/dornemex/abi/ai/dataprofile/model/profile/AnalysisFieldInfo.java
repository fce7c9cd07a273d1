/*
 * Describes where a field of an analysis table comes from: its kind, whether it is materialized, a
 * lookup id, the source table and field, and any aggregation applied.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

/**
 * 分析表字段来源信息
 */
public class AnalysisFieldInfo {

    private String type;
    /**
     * A Boolean rather than a boolean, so null, true and false are three distinct states.
     */
    private Boolean materialized;
    private String lookupId;
    /**
     * The source is named by table id, table name and field, all free text that nothing here
     * cross-checks.
     */
    private String sourceTableId;
    private String sourceTableName;
    private String sourceField;
    /**
     * aggregation is plain text, and no fixed set of values is enforced here.
     */
    private String aggregation;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getMaterialized() {
        return materialized;
    }

    public void setMaterialized(Boolean materialized) {
        this.materialized = materialized;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }

    public String getSourceTableId() {
        return sourceTableId;
    }

    public void setSourceTableId(String sourceTableId) {
        this.sourceTableId = sourceTableId;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }
}
