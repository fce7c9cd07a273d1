/*
 * Wraps the prepared tables and field indexes of one subject in read-only copies and answers
 * lookups against them. Each map is copied into a LinkedHashMap, so the builder's iteration order
 * is kept and every "first" result below depends on it. Lookups either hit an index directly
 * (qualified id, field id, logical name) or scan tables in tablesById order and each table's
 * fields in list order. Related fields are resolved one hop only, through the field-id index.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 功能：汇总主题查询的字段语义模型，提供只读视图。
 * 主要职责：承接主题配置、表定义和字段语义索引。
 */
public class SubjectQuerySemanticModel {

    private final SubjectConfigVO subjectConfig;
    private final Map<String, SubjectQueryTable> tablesById;
    private final Map<String, SubjectQueryField> fieldsByQualifiedId;
    /**
     * Holds a list per field id because the same field id can occur in more than one table.
     * resolveFieldId and resolveRelatedFields read this index.
     */
    private final Map<String, List<SubjectQueryField>> fieldsByFieldId;
    private final Map<String, List<SubjectQueryField>> fieldsByLogicalName;
    private final Map<String, Set<String>> fieldOwnershipIndex;

    /**
     * Every map argument must be non-null, and so must every list or set value inside the index
     * maps. The LinkedHashMap, ArrayList and LinkedHashSet copy constructors throw
     * NullPointerException otherwise. subjectConfig is stored as given.
     */
    public SubjectQuerySemanticModel(SubjectConfigVO subjectConfig,
                                     Map<String, SubjectQueryTable> tablesById,
                                     Map<String, SubjectQueryField> fieldsByQualifiedId,
                                     Map<String, List<SubjectQueryField>> fieldsByFieldId,
                                     Map<String, List<SubjectQueryField>> fieldsByLogicalName,
                                     Map<String, Set<String>> fieldOwnershipIndex) {
        this.subjectConfig = subjectConfig;
        this.tablesById = Collections.unmodifiableMap(new LinkedHashMap<String, SubjectQueryTable>(tablesById));
        this.fieldsByQualifiedId = Collections.unmodifiableMap(new LinkedHashMap<String, SubjectQueryField>(fieldsByQualifiedId));
        this.fieldsByFieldId = Collections.unmodifiableMap(copyFieldIndex(fieldsByFieldId));
        this.fieldsByLogicalName = Collections.unmodifiableMap(copyFieldIndex(fieldsByLogicalName));
        this.fieldOwnershipIndex = Collections.unmodifiableMap(copyOwnershipIndex(fieldOwnershipIndex));
    }

    public SubjectConfigVO getSubjectConfig() {
        return subjectConfig;
    }

    public Map<String, SubjectQueryTable> getTablesById() {
        return tablesById;
    }

    public Map<String, SubjectQueryField> getFieldsByQualifiedId() {
        return fieldsByQualifiedId;
    }

    public Map<String, List<SubjectQueryField>> getFieldsByFieldId() {
        return fieldsByFieldId;
    }

    public Map<String, List<SubjectQueryField>> getFieldsByLogicalName() {
        return fieldsByLogicalName;
    }

    public Map<String, Set<String>> getFieldOwnershipIndex() {
        return fieldOwnershipIndex;
    }

    public Optional<SubjectQueryField> findField(String tableId, String fieldId) {
        // Hits only an entry keyed exactly tableId + "." + fieldId. If fields are indexed by their
        // qualified id, a sub-table field such as "t_2.child_a.f_1" is found only by passing
        // "t_2.child_a" as tableId.
        return Optional.ofNullable(fieldsByQualifiedId.get(tableId + "." + fieldId));
    }

    public List<SubjectQueryField> resolveLogicalField(String token) {
        List<SubjectQueryField> fields = fieldsByLogicalName.get(token);
        // An unknown token yields an immutable empty list instead of null, so callers can iterate
        // without a null check.
        return fields == null ? Collections.<SubjectQueryField>emptyList() : fields;
    }

    public List<SubjectQueryField> resolveFieldId(String fieldId) {
        List<SubjectQueryField> fields = fieldsByFieldId.get(fieldId);
        return fields == null ? Collections.<SubjectQueryField>emptyList() : fields;
    }

    /**
     * 返回指定字段关联的一跳相关字段列表。
     *
     * @param tableId 表ID
     * @param fieldId 字段ID
     * @return 一跳关联字段列表
     */
    public List<SubjectQueryField> resolveRelatedFields(String tableId, String fieldId) {
        // Returns empty both when findField finds no field for the pair and when the field has no
        // related ids.
        Optional<SubjectQueryField> field = findField(tableId, fieldId);
        return field.isPresent() ? resolveRelatedFields(field.get()) : Collections.<SubjectQueryField>emptyList();
    }

    /**
     * 返回指定字段关联的一跳相关字段列表，按限定字段标识去重。
     *
     * @param field 字段语义对象
     * @return 一跳关联字段列表
     */
    public List<SubjectQueryField> resolveRelatedFields(SubjectQueryField field) {
        if (field == null || field.getRelatedFieldIds().isEmpty()) {
            return Collections.emptyList();
        }
        // Keyed by qualified id, so a field reached twice appears only once. For example, related
        // ids ["f_9", "f_9"] with f_9 in tables t_1 and t_3 give two fields, not four. A repeated
        // put keeps the first position.
        LinkedHashMap<String, SubjectQueryField> resolved = new LinkedHashMap<String, SubjectQueryField>();
        for (String relatedFieldId : field.getRelatedFieldIds()) {
            // A related id missing from fieldsByFieldId adds nothing, and the relatedFieldIds of
            // the found fields are not followed.
            for (SubjectQueryField relatedField : resolveFieldId(relatedFieldId)) {
                resolved.put(relatedField.getQualifiedFieldId(), relatedField);
            }
        }
        return Collections.unmodifiableList(new ArrayList<SubjectQueryField>(resolved.values()));
    }

    public Optional<SubjectQueryField> findDefaultTimeField(String tableId) {
        SubjectQueryTable table = tablesById.get(tableId);
        if (table == null) {
            return Optional.empty();
        }
        // An unknown tableId gives empty. Otherwise the first field flagged defaultTime in list
        // order wins, and the table's defaultTimeFieldId is not consulted.
        for (SubjectQueryField field : table.getFields()) {
            if (field.isDefaultTime()) {
                return Optional.of(field);
            }
        }
        return Optional.empty();
    }

    public Optional<SubjectQueryField> findFirstDefaultTimeField() {
        // Tables are tried in tablesById order, so the earliest table with a default time field
        // wins. Each table is looked up again by its own getTableId.
        for (SubjectQueryTable table : tablesById.values()) {
            Optional<SubjectQueryField> defaultTimeField = findDefaultTimeField(table.getTableId());
            if (defaultTimeField.isPresent()) {
                return defaultTimeField;
            }
        }
        return Optional.empty();
    }

    /**
     * 按 BO 表名（tableName）查找表定义（不要求 subTableName 匹配）。
     */
    public Optional<SubjectQueryTable> findTableByName(String tableName) {
        return findTableByName(tableName, null);
    }

    /**
     * 按 BO 表名和子表编码查找表定义。
     *
     * @param tableName    BO 表名（必填）
     * @param subTableName 子表编码，为空时返回第一个表名匹配的表，非空时精确匹配子表
     * @return 匹配的表，未命中返回 Optional.empty()
     */
    public Optional<SubjectQueryTable> findTableByName(String tableName, String subTableName) {
        if (tableName == null || tableName.isEmpty()) {
            return Optional.empty();
        }
        // With a sub-table code, tables that have the right name but a different code are skipped
        // and the scan goes on. Without a code, the first name match is returned, whether it is a
        // main table or a sub-table.
        for (SubjectQueryTable table : tablesById.values()) {
            if (tableName.equals(table.getTableName())) {
                if (subTableName != null && !subTableName.isEmpty()) {
                    // 精确匹配子表
                    if (subTableName.equals(table.getSubTableName())) {
                        return Optional.of(table);
                    }
                } else {
                    // 未指定子表，取第一个表名匹配的表
                    return Optional.of(table);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 按显示名称精确匹配字段，在指定表内查找。
     */
    public Optional<SubjectQueryField> findFieldByDisplayName(String tableId, String displayName) {
        // This is an exact, case-sensitive match, and the first matching field in list order wins.
        // A null argument or an unknown table gives empty.
        if (tableId == null || displayName == null) {
            return Optional.empty();
        }
        SubjectQueryTable table = tablesById.get(tableId);
        if (table == null) {
            return Optional.empty();
        }
        for (SubjectQueryField field : table.getFields()) {
            if (displayName.equals(field.getDisplayName())) {
                return Optional.of(field);
            }
        }
        return Optional.empty();
    }

    /**
     * 按属性名精确匹配字段，在指定表内查找。
     */
    public Optional<SubjectQueryField> findFieldByPropertyName(String tableId, String propertyName) {
        if (tableId == null || propertyName == null) {
            return Optional.empty();
        }
        SubjectQueryTable table = tablesById.get(tableId);
        if (table == null) {
            return Optional.empty();
        }
        for (SubjectQueryField field : table.getFields()) {
            if (propertyName.equals(field.getPropertyName())) {
                return Optional.of(field);
            }
        }
        return Optional.empty();
    }

    /**
     * 返回第一个 TIME 类型字段。
     */
    public Optional<SubjectQueryField> findFirstTimeField() {
        // Only fieldType is checked, not the defaultTime flag, so the result can differ from
        // findFirstDefaultTimeField.
        for (SubjectQueryTable table : tablesById.values()) {
            for (SubjectQueryField field : table.getFields()) {
                if (field.getFieldType() == FieldType.TIME) {
                    return Optional.of(field);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 按显示名称在语义模型中全表扫描查找 TIME 类型字段（仅按 displayName 匹配，不限制表）。
     *
     * @param displayName 字段显示名称（完全匹配）
     * @return 第一个 displayName 匹配的 TIME 字段；未命中返回空
     */
    public Optional<SubjectQueryField> findTimeFieldByDisplayName(String displayName) {
        // The trim only rejects blank input. The comparison uses the untrimmed string, so "
        // order_date" does not match "order_date".
        if (displayName == null || displayName.trim().isEmpty()) {
            return Optional.empty();
        }
        for (SubjectQueryTable table : tablesById.values()) {
            for (SubjectQueryField field : table.getFields()) {
                if (field.getFieldType() == FieldType.TIME
                        && displayName.equals(field.getDisplayName())) {
                    return Optional.of(field);
                }
            }
        }
        return Optional.empty();
    }

    private Map<String, List<SubjectQueryField>> copyFieldIndex(Map<String, List<SubjectQueryField>> source) {
        Map<String, List<SubjectQueryField>> copied = new LinkedHashMap<String, List<SubjectQueryField>>();
        // Each list is copied per key, so changes the builder makes to its lists afterwards do not
        // reach the model.
        for (Map.Entry<String, List<SubjectQueryField>> entry : source.entrySet()) {
            copied.put(entry.getKey(),
                    Collections.unmodifiableList(new ArrayList<SubjectQueryField>(entry.getValue())));
        }
        return copied;
    }

    private Map<String, Set<String>> copyOwnershipIndex(Map<String, Set<String>> source) {
        Map<String, Set<String>> copied = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            // LinkedHashSet keeps the source set's iteration order in the copy.
            copied.put(entry.getKey(),
                    Collections.unmodifiableSet(new LinkedHashSet<String>(entry.getValue())));
        }
        return copied;
    }
}
