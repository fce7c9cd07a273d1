/*
 * Gathers the facts collected for a subject before its profile is built: a schema version, the
 * subject's identity and text, a generation time, the explicit relations between tables, and one
 * facts entry per table. It is a mutable bean filled through setters.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import com.dornemex.abi.ai.dataprofile.metadata.TableMetadataModel.ExplicitTableRelation;
import java.util.List;

/**
 * 建立数据画像时收集的主题事实：主题信息、显式表关系和各表事实
 */
public class DataProfileFacts {

    private String schemaVersion;
    private String subjectId;
    private String subjectName;
    private String subjectDescription;
    /**
     * generatedAt is a string, so its format is whatever the caller writes.
     */
    private String generatedAt;
    /**
     * Both lists stay null until set, so readers must handle null as well as empty.
     */
    private List<ExplicitTableRelation> explicitRelations;
    /**
     * tableCount is a separate int, not derived from tables, so nothing here keeps it equal to the
     * list size; it reads 0 until set.
     */
    private int tableCount;
    private List<TableDataProfileFacts> tables;

    /**
     * The no-arg constructor leaves schemaVersion null, while the other constructor sets it up
     * front.
     */
    public DataProfileFacts() {
    }

    public DataProfileFacts(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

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

    public String getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }

    public List<ExplicitTableRelation> getExplicitRelations() {
        return explicitRelations;
    }

    public void setExplicitRelations(List<ExplicitTableRelation> explicitRelations) {
        this.explicitRelations = explicitRelations;
    }

    public int getTableCount() {
        return tableCount;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public List<TableDataProfileFacts> getTables() {
        return tables;
    }

    public void setTables(List<TableDataProfileFacts> tables) {
        this.tables = tables;
    }
}
