/*
 * Holds per-table field semantic settings as a plain mutable bean. A FieldSemantic is keyed by
 * subject and table ids and carries a list of FieldConfig, one per field. Each FieldConfig has its
 * own flags, business semantic text, field synonyms and a map of dimension member synonyms.
 * FieldSynonym pairs one standard word with its SynonymItem list, and SynonymItem wraps a single
 * word, so the same SynonymItem type serves both field synonyms and member synonyms. No member
 * validates, copies or derives anything; getters hand back the stored list and map references, so
 * changes made through them are seen by every holder of this object.
 */
package com.dornemex.abi.data.model.designtime;

import java.util.List;
import java.util.Map;

public class FieldSemantic {

    private String subjectId;
    private String tableId;

    private String subTableName;
    private boolean enabled;
    /**
     * Stored apart from the isDefaultTime flag on each FieldConfig; nothing in this class keeps
     * the two in agreement, so code that changes one has to update the other itself.
     */
    private String defaultTimeFieldId;

    /**
     * Null until setFields is called; the list passed in is kept as the same reference, not
     * copied.
     */
    private List<FieldConfig> fields;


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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDefaultTimeFieldId() {
        return defaultTimeFieldId;
    }

    public void setDefaultTimeFieldId(String defaultTimeFieldId) {
        this.defaultTimeFieldId = defaultTimeFieldId;
    }

    public List<FieldConfig> getFields() {
        return fields;
    }

    public void setFields(List<FieldConfig> fields) {
        this.fields = fields;
    }

    /**
     * Settings for one field of the table; its enabled flag is per field and separate from the
     * enabled flag of the enclosing FieldSemantic.
     */
    public static class FieldConfig {
        private String fieldId;
        private String fieldType;
        private boolean enabled;
        private boolean enableDimvectorize;
        private String bizSemantic;
        private List<FieldSynonym> synonyms;        // 字段的同义词列表
        private boolean isDefaultTime;
        private List<String> relatedFieldIds;
        private boolean selected;
        /**
         * Maps a string key to its synonym words, reusing SynonymItem; nothing here limits which
         * keys appear, and the map stays null until set.
         */
        private Map<String,List<SynonymItem>> dimMemberSynonyms;
        // 汇总行别名
        private String totalRowAlias;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnableDimvectorize() {
            return enableDimvectorize;
        }

        public void setEnableDimvectorize(boolean enableDimvectorize) {
            this.enableDimvectorize = enableDimvectorize;
        }

        public String getBizSemantic() {
            return bizSemantic;
        }

        public void setBizSemantic(String bizSemantic) {
            this.bizSemantic = bizSemantic;
        }

        public List<FieldSynonym> getSynonyms() {
            return synonyms;
        }

        public void setSynonyms(List<FieldSynonym> synonyms) {
            this.synonyms = synonyms;
        }

        public boolean isDefaultTime() {
            return isDefaultTime;
        }

        public void setDefaultTime(boolean defaultTime) {
            isDefaultTime = defaultTime;
        }

        public List<String> getRelatedFieldIds() {
            return relatedFieldIds;
        }

        public void setRelatedFieldIds(List<String> relatedFieldIds) {
            this.relatedFieldIds = relatedFieldIds;
        }


        public Map<String, List<SynonymItem>> getDimMemberSynonyms() {
            return dimMemberSynonyms;
        }

        public void setDimMemberSynonyms(Map<String, List<SynonymItem>> dimMemberSynonyms) {
            this.dimMemberSynonyms = dimMemberSynonyms;
        }

        public String getTotalRowAlias() {
            return totalRowAlias;
        }

        public void setTotalRowAlias(String totalRowAlias) {
            this.totalRowAlias = totalRowAlias;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Groups alternative words under one standardWord; synonymItems stays null when never set.
     */
    public static class  FieldSynonym{
        private String standardWord;
        private List<SynonymItem> synonymItems;

        public String getStandardWord() {
            return standardWord;
        }

        public void setStandardWord(String standardWord) {
            this.standardWord = standardWord;
        }

        public List<SynonymItem> getSynonymItems() {
            return synonymItems;
        }

        public void setSynonymItems(List<SynonymItem> synonymItems) {
            this.synonymItems = synonymItems;
        }
    }

    /**
     * Single-word holder shared by FieldSynonym and FieldConfig.dimMemberSynonyms.
     */
    public static class SynonymItem{
        private String synonymWord;

        public String getSynonymWord() {
            return synonymWord;
        }

        public void setSynonymWord(String synonymWord) {
            this.synonymWord = synonymWord;
        }
    }
}
