package com.dornemex.abi.ai.dataprofile.model.profile;

import java.util.List;

/**
 * 主题级数据画像
 */
public class ThemeDataProfile extends AbstractDataProfile {

    private String subjectId;
    private String subjectName;
    private String subjectDescription;
    private int tableCount;
    private String generatedAt;
    private List<ThemeTableIndex> tables;
    private List<MetricOverview> calculatedMetricRefs;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectDescription() {
        return subjectDescription;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }

    public int getTableCount() {
        return tableCount;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }

    public List<ThemeTableIndex> getTables() {
        return tables;
    }

    public void setTables(List<ThemeTableIndex> tables) {
        this.tables = tables;
    }

    public List<MetricOverview> getCalculatedMetricRefs() {
        return calculatedMetricRefs;
    }

    public void setCalculatedMetricRefs(List<MetricOverview> calculatedMetricRefs) {
        this.calculatedMetricRefs = calculatedMetricRefs;
    }
}
