/*
 * Holds one field of a subject query model as an immutable value: every property is final, and
 * both list properties are copied into unmodifiable lists when the object is built. The qualified
 * id is built once from a table composite key and the field id, so the field's table or sub-table
 * is part of its identity. SubjectQuerySemanticModel keeps these objects in its indexes. It looks
 * up relatedFieldIds through its field-id index one hop at a time and removes duplicates by
 * qualified id.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.model.enums.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能：主题查询语义模型中的字段对象。
 * 主要职责：承接主题ID、表、字段名称、显示名称、字段类型、默认时间、指标标记、别名和关联字段信息。
 */
public class SubjectQueryField {

    private final String subjectId;
    private final String tableId;
    private final String fieldId;
    /**
     * Composite key plus field id. Unlike fieldId, it stays distinct when the same field id
     * appears in several tables or sub-tables.
     */
    private final String qualifiedFieldId;
    private final String propertyName;
    private final String displayName;
    private final FieldType fieldType;
    private final boolean defaultTime;
    private final boolean metric;
    private final List<String> aliases;
    private final List<String> relatedFieldIds;
    private final String bizSemantic;

    public SubjectQueryField(String subjectId,
                             String tableId,
                             String compositeKey,
                             String fieldId,
                             String propertyName,
                             String displayName,
                             FieldType fieldType,
                             boolean defaultTime,
                             boolean metric,
                             List<String> aliases,
                             List<String> relatedFieldIds,
                             String bizSemantic) {
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldId = fieldId;
        // For example, compositeKey "t_2.child_a" and fieldId "f_1" give "t_2.child_a.f_1", and a
        // main-table key "t_1" gives "t_1.f_1". The compositeKey argument is used only here and is
        // not stored.
        this.qualifiedFieldId = compositeKey + "." + fieldId;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.fieldType = fieldType;
        this.defaultTime = defaultTime;
        this.metric = metric;
        // A null list becomes an empty list, and any other list is copied. Later changes to the
        // caller's list do not reach this object, and callers of getAliases cannot modify the
        // result.
        this.aliases = aliases == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(aliases));
        this.relatedFieldIds = relatedFieldIds == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(relatedFieldIds));
        this.bizSemantic = bizSemantic;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getFieldId() {
        return fieldId;
    }

    /** 返回 "compositeKey.fieldId" 格式的限定字段标识，用于去重与定位 */
    public String getQualifiedFieldId() {
        return qualifiedFieldId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public boolean isDefaultTime() {
        return defaultTime;
    }

    public boolean isMetric() {
        return metric;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * 返回当前字段关联的相关字段ID列表。
     *
     * @return 关联字段ID列表
     */
    public List<String> getRelatedFieldIds() {
        return relatedFieldIds;
    }

    public String getBizSemantic() {
        return bizSemantic;
    }
}
