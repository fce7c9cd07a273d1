/*
 * Holds the facts about one table field, from identity and display names through metric flags,
 * formula and business semantics to sampled values and statistics. It inherits the ordered AI
 * profile and both JSON serializers, so each getter here becomes a key in the serialized output,
 * and renaming a getter changes that key. Several members are typed Object, so they accept
 * whatever JSON shape the caller supplies, while the two collection members are kept non-null.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FieldDataProfile extends AbstractDataProfile {

    private String tableId;
    private String fieldId;
    private String fieldName;
    private String displayName;
    /**
     * Typed Object, like isMetric, aliases and relatedFieldIds, so a string, number, boolean or
     * JSON structure is stored as given and serialized in whatever shape it has.
     */
    private Object dataType;
    private Object isMetric;
    /**
     * A Boolean wrapper, so null means unset, and unboxing it without a check throws
     * NullPointerException.
     */
    private Boolean isCalculated;
    private String formula;
    private String bizSemantic;
    private String numFormat;
    private String source;
    private Object aliases;
    private Object relatedFieldIds;
    /**
     * Starts as an empty array and its setter swaps null for a new empty array, so readers may
     * iterate it without a null check.
     */
    private JSONArray valueSamples = new JSONArray();
    /**
     * Insertion-ordered object, kept non-null the same way as valueSamples.
     */
    private JSONObject stats = new JSONObject(true);
    /**
     * Neither this nor analysisField has a default or a null guard in its setter, so callers must
     * check both for null before use.
     */
    private MetricProfile metricProfile;
    private AnalysisFieldInfo analysisField;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getDataType() {
        return dataType;
    }

    public void setDataType(Object dataType) {
        this.dataType = dataType;
    }

    public Object getIsMetric() {
        return isMetric;
    }

    public void setIsMetric(Object isMetric) {
        this.isMetric = isMetric;
    }

    public Boolean getIsCalculated() {
        return isCalculated;
    }

    public void setIsCalculated(Boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getBizSemantic() {
        return bizSemantic;
    }

    public void setBizSemantic(String bizSemantic) {
        this.bizSemantic = bizSemantic;
    }

    public String getNumFormat() {
        return numFormat;
    }

    public void setNumFormat(String numFormat) {
        this.numFormat = numFormat;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Object getAliases() {
        return aliases;
    }

    public void setAliases(Object aliases) {
        this.aliases = aliases;
    }

    public Object getRelatedFieldIds() {
        return relatedFieldIds;
    }

    public void setRelatedFieldIds(Object relatedFieldIds) {
        this.relatedFieldIds = relatedFieldIds;
    }

    public JSONArray getValueSamples() {
        return valueSamples;
    }

    public void setValueSamples(JSONArray valueSamples) {
        this.valueSamples = valueSamples == null ? new JSONArray() : valueSamples;
    }

    public JSONObject getStats() {
        return stats;
    }

    public void setStats(JSONObject stats) {
        this.stats = stats == null ? new JSONObject(true) : stats;
    }

    public MetricProfile getMetricProfile() {
        return metricProfile;
    }

    public void setMetricProfile(MetricProfile metricProfile) {
        this.metricProfile = metricProfile;
    }

    public AnalysisFieldInfo getAnalysisField() {
        return analysisField;
    }

    public void setAnalysisField(AnalysisFieldInfo analysisField) {
        this.analysisField = analysisField;
    }

}
