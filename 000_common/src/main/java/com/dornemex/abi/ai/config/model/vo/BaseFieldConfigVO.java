/*
 * Holds the settings every field AI config shares: where the field sits (subject, table,
 * sub-table, field id), its two switches, its business meaning and its synonym groups. Being
 * abstract, only the type-specific subclasses are built, and fieldType is set on its own rather
 * than derived from the subclass.
 */
package com.dornemex.abi.ai.config.model.vo;

import com.dornemex.abi.ai.config.model.enums.FieldType;
import java.util.ArrayList;
import java.util.List;

/**
 * 字段 AI 配置的公共部分，按字段类型有数值、文本、时间三个子类
 */
public abstract class BaseFieldConfigVO {

    private String id;
    private String subjectId;
    private String tableId;
    private String subTableName;
    private String fieldId;
    private FieldType fieldType;
    /**
     * Boolean wrappers, so null stands for not given and differs from false.
     */
    private Boolean enabled;
    private String bizSemantic;
    private Boolean selected;
    /**
     * Starts empty so a new config never returns null here, though setSynonyms may still store
     * null.
     */
    private List<SynonymWordVO> synonyms = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getBizSemantic() {
        return bizSemantic;
    }

    public void setBizSemantic(String bizSemantic) {
        this.bizSemantic = bizSemantic;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the live list, so adding to it changes this config.
     */
    public List<SynonymWordVO> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<SynonymWordVO> synonyms) {
        this.synonyms = synonyms;
    }
}
