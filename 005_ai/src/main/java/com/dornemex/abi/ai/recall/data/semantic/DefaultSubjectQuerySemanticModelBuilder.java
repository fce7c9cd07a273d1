/*
 * Assembles the per-subject query semantic model from three readers: the subject config, its table
 * configs and each table's physical model. build checks that the subject is enabled and walks the
 * enabled table configs in order. For each one it resolves the entity and its properties, then
 * turns each enabled field config into a SubjectQueryField. Along the way it fills shared lookup
 * maps (by qualified id, by field id, by alias, and alias to owning tables), which are passed
 * whole to SubjectQuerySemanticModel. Failures surface as SemanticQueryException, with a code
 * naming the step that failed.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.config.model.vo.TextFieldConfigVO;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 默认子主体语义模型构建器：将配置、物理表模型和字段模型收口成稳定语义对象。
 */
public class DefaultSubjectQuerySemanticModelBuilder implements SemanticModelBuilder {

    private final SubjectConfigReader subjectConfigReader;
    private final TableConfigReader tableConfigReader;
    /**
     * This can be any SourceTableModelReader; build adds its own per-call map so that each tableId
     * is loaded at most once per build.
     */
    private final SourceTableModelReader sourceTableModelReader;

    public DefaultSubjectQuerySemanticModelBuilder(
            SubjectConfigReader subjectConfigReader,
            TableConfigReader tableConfigReader,
            SourceTableModelReader sourceTableModelReader) {
        this.subjectConfigReader = subjectConfigReader;
        this.tableConfigReader = tableConfigReader;
        this.sourceTableModelReader = sourceTableModelReader;
    }

    @Override
    public SubjectQuerySemanticModel build(String subjectId) {
        // The subject is checked before the tables, so a missing or disabled subject fails with
        // its own code even when tables exist.
        SubjectConfigVO subjectConfig = loadSubjectConfig(subjectId);
        List<TableConfigVO> enabledTables = filterEnabledTables(subjectId);
        // Covers both no table configs at all and none of them enabled.
        if (enabledTables.isEmpty()) {
            throw new SemanticQueryException(SemanticQueryErrorCode.ENABLED_TABLE_EMPTY,
                    "No enabled table config found for subjectId=" + subjectId);
        }

        // Keyed by tableId, so several configs naming sub-tables of one physical table share a
        // single loaded box.
        Map<String, SourceTableBox> boxCache = new LinkedHashMap<>();
        // Linked maps keep the configs' order in the table map and in every index.
        Map<String, SubjectQueryTable> tablesById = new LinkedHashMap<>();
        Map<String, SubjectQueryField> fieldsByQualifiedId = new LinkedHashMap<>();
        Map<String, List<SubjectQueryField>> fieldsByFieldId = new LinkedHashMap<>();
        Map<String, List<SubjectQueryField>> fieldsByLogicalName = new LinkedHashMap<>();
        // Maps an alias to the set of tableIds owning a field with that alias; a tableId appears
        // once even when several of its sub-tables match.
        Map<String, Set<String>> fieldOwnershipIndex = new LinkedHashMap<>();

        for (TableConfigVO tableConfig : enabledTables) {
            SubjectQueryTable table = buildTable(subjectId, tableConfig, boxCache, fieldsByQualifiedId,
                    fieldsByFieldId, fieldsByLogicalName, fieldOwnershipIndex);
            // A table whose fields are all disabled or absent is dropped rather than treated as an
            // error.
            if (table == null) {
                continue;
            }
            // A repeated composite key replaces the earlier table in this map, but the fields of
            // both stay in the field indexes.
            tablesById.put(table.getCompositeKey(), table);
        }

        // Reached when enabled tables exist but none of them had an enabled field.
        if (tablesById.isEmpty()) {
            throw new SemanticQueryException(SemanticQueryErrorCode.ENABLED_FIELD_EMPTY,
                    "No enabled field config found for subjectId=" + subjectId);
        }

        return new SubjectQuerySemanticModel(subjectConfig, tablesById, fieldsByQualifiedId,
                fieldsByFieldId, fieldsByLogicalName, fieldOwnershipIndex);
    }

    private SubjectConfigVO loadSubjectConfig(String subjectId) {
        SubjectConfigVO subjectConfig = subjectConfigReader.findBySubjectId(subjectId);
        if (subjectConfig == null) {
            throw new SemanticQueryException(SemanticQueryErrorCode.SUBJECT_NOT_FOUND,
                    "Subject config not found for subjectId=" + subjectId);
        }
        // A null enabled flag counts as disabled; only an explicit true passes.
        if (!Boolean.TRUE.equals(subjectConfig.getEnabled())) {
            throw new SemanticQueryException(SemanticQueryErrorCode.SUBJECT_DISABLED,
                    "Subject config is disabled for subjectId=" + subjectId);
        }
        return subjectConfig;
    }

    private List<TableConfigVO> filterEnabledTables(String subjectId) {
        List<TableConfigVO> tableConfigs = tableConfigReader.findBySubjectId(subjectId);
        if (tableConfigs == null || tableConfigs.isEmpty()) {
            return Collections.emptyList();
        }

        List<TableConfigVO> enabledTables = new ArrayList<>();
        for (TableConfigVO tableConfig : tableConfigs) {
            // Same rule as for the subject: null is treated as disabled.
            if (Boolean.TRUE.equals(tableConfig.getEnabled())) {
                enabledTables.add(tableConfig);
            }
        }
        return enabledTables;
    }

    private SubjectQueryTable buildTable(
            String subjectId,
            TableConfigVO tableConfig,
            Map<String, SourceTableBox> boxCache,
            Map<String, SubjectQueryField> fieldsByQualifiedId,
            Map<String, List<SubjectQueryField>> fieldsByFieldId,
            Map<String, List<SubjectQueryField>> fieldsByLogicalName,
            Map<String, Set<String>> fieldOwnershipIndex) {

        SourceTableBox sourceTableBox = boxCache.get(tableConfig.getTableId());
        if (sourceTableBox == null) {
            // A null model aborts the whole build instead of skipping this table.
            sourceTableBox = sourceTableModelReader.load(subjectId, tableConfig.getTableId());
            if (sourceTableBox == null) {
                throw new SemanticQueryException(SemanticQueryErrorCode.SOURCE_TABLE_MODEL_NOT_FOUND,
                        "SourceTableBox not found for subjectId=" + subjectId + ", tableId="
                                + tableConfig.getTableId());
            }
            boxCache.put(tableConfig.getTableId(), sourceTableBox);
        }

        // The entity is resolved before the fields, so a missing sub-table entity fails even when
        // the table would end up with no enabled fields.
        AbstractEntity entity = resolveEntity(sourceTableBox, tableConfig);
        String compositeKey = SubjectQueryTable.compositeKey(tableConfig.getTableId(),
                tableConfig.getSubTableName());
        Map<String, Property> propertyMap = buildPropertyMap(entity);
        List<SubjectQueryField> fields = buildFields(subjectId, tableConfig, compositeKey, propertyMap,
                fieldsByQualifiedId, fieldsByFieldId, fieldsByLogicalName, fieldOwnershipIndex);
        if (fields.isEmpty()) {
            return null;
        }

        // Falls back to the tableId when the physical model has no resource name.
        String tableName = sourceTableBox.getResourceName() == null
                ? tableConfig.getTableId()
                : sourceTableBox.getResourceName();
        // A blank sub-table name (stored as " " for a main table) is handed on as none.
        return new SubjectQueryTable(subjectId, tableConfig.getTableId(),
                compositeKey.equals(tableConfig.getTableId()) ? null : tableConfig.getSubTableName(), tableName, tableConfig.getDefaultTimeFieldId(), sourceTableBox, entity, fields);
    }

    private AbstractEntity resolveEntity(SourceTableBox sourceTableBox, TableConfigVO tableConfig) {
        String subTableName = tableConfig.getSubTableName();
        // A blank name, such as a single space, selects the main entity.
        if (subTableName == null || subTableName.trim().isEmpty()) {
            return sourceTableBox.getEntity();
        }

        List<AbstractEntity> entities = sourceTableBox.getEntities();
        if (entities != null) {
            for (AbstractEntity entity : entities) {
                // This is an exact, case-sensitive match on the entity name, and the first match
                // wins.
                if (subTableName.equals(entity.getName())) {
                    return entity;
                }
            }
        }
        throw new SemanticQueryException(SemanticQueryErrorCode.SOURCE_TABLE_MODEL_NOT_FOUND,
                "Entity not found for subTableName=" + subTableName + ", tableId="
                        + tableConfig.getTableId());
    }

    private Map<String, Property> buildPropertyMap(AbstractEntity entity) {
        Map<String, Property> propertyMap = new LinkedHashMap<>();
        // With no entity or no properties, every field is built with a null property and falls
        // back to its config values.
        if (entity == null || entity.getProperties() == null) {
            return propertyMap;
        }
        for (Property property : entity.getProperties()) {
            // When a property name repeats, the last property wins.
            propertyMap.put(property.getName(), property);
        }
        return propertyMap;
    }

    private List<SubjectQueryField> buildFields(
            String subjectId,
            TableConfigVO tableConfig,
            String compositeKey,
            Map<String, Property> propertyMap,
            Map<String, SubjectQueryField> fieldsByQualifiedId,
            Map<String, List<SubjectQueryField>> fieldsByFieldId,
            Map<String, List<SubjectQueryField>> fieldsByLogicalName,
            Map<String, Set<String>> fieldOwnershipIndex) {

        List<SubjectQueryField> fields = new ArrayList<>();
        if (tableConfig.getFields() == null) {
            return fields;
        }

        for (BaseFieldConfigVO fieldConfig : tableConfig.getFields()) {
            // Disabled and null-enabled fields are left out of the table and out of every index.
            if (!Boolean.TRUE.equals(fieldConfig.getEnabled())) {
                continue;
            }

            // The property is matched by fieldId against property names, so a config whose id
            // names no property gets null.
            SubjectQueryField field = buildField(subjectId, tableConfig, compositeKey, fieldConfig,
                    propertyMap.get(fieldConfig.getFieldId()));
            fields.add(field);
            // A duplicate qualified id overwrites the earlier entry here, while the list indexes
            // below keep both fields.
            fieldsByQualifiedId.put(field.getQualifiedFieldId(), field);
            registerField(field, fieldsByFieldId, fieldsByLogicalName, fieldOwnershipIndex);
        }
        return fields;
    }

    private SubjectQueryField buildField(
            String subjectId,
            TableConfigVO tableConfig,
            String compositeKey,
            BaseFieldConfigVO fieldConfig,
            Property property) {

        // Without a property, the field id doubles as the property name.
        String propertyName = property == null ? fieldConfig.getFieldId() : property.getName();
        String displayName = resolveDisplayName(fieldConfig, property);
        List<String> aliases = resolveAliases(fieldConfig, property, displayName);
        List<String> relatedFieldIds = resolveRelatedFieldIds(fieldConfig);
        // An explicitly configured type wins. Otherwise the type is mapped from the property's
        // data type, or from null when there is no property.
        FieldType fieldType = fieldConfig.getFieldType() == null
                ? FieldType.mapFieldType(property == null ? null : property.getDataType())
                : fieldConfig.getFieldType();
        // True only for the field whose id equals the table's default time field id; a null
        // default disables it.
        boolean defaultTime = tableConfig.getDefaultTimeFieldId() != null
                && tableConfig.getDefaultTimeFieldId().equals(fieldConfig.getFieldId());
        // Only numeric fields count as metrics.
        boolean metric = fieldType == FieldType.NUMERIC;

        return new SubjectQueryField(subjectId, tableConfig.getTableId(), compositeKey,
                fieldConfig.getFieldId(), propertyName, displayName, fieldType, defaultTime, metric,
                aliases, relatedFieldIds, fieldConfig.getBizSemantic());
    }

    private String resolveDisplayName(BaseFieldConfigVO fieldConfig, Property property) {
        // The trimmed property alias is preferred, and a blank alias falls back to the raw
        // fieldId. For example, alias " Sales " gives "Sales", while a blank alias with fieldId
        // amt gives amt.
        if (property != null && property.getAlias() != null && property.getAlias().trim().length() > 0) {
            return property.getAlias().trim();
        }
        return fieldConfig.getFieldId();
    }

    private List<String> resolveAliases(
            BaseFieldConfigVO fieldConfig,
            Property property,
            String displayName) {

        // The LinkedHashSet drops duplicates but keeps insertion order: display name, field id,
        // property name, property alias, then each standard word followed by its synonyms.
        Set<String> aliases = new LinkedHashSet<>();
        addAlias(aliases, displayName);
        addAlias(aliases, fieldConfig.getFieldId());
        if (property != null) {
            addAlias(aliases, property.getName());
            addAlias(aliases, property.getAlias());
        }
        if (fieldConfig.getSynonyms() != null) {
            for (SynonymWordVO synonymWord : fieldConfig.getSynonyms()) {
                addAlias(aliases, synonymWord.getStandardWord());
                if (synonymWord.getSynonymItems() != null) {
                    for (SynonymItemVO item : synonymWord.getSynonymItems()) {
                        addAlias(aliases, item.getSynonymWord());
                    }
                }
            }
        }
        return new ArrayList<>(aliases);
    }

    private void addAlias(Set<String> aliases, String alias) {
        if (alias == null) {
            return;
        }
        // Each alias is trimmed and stored both as written and in lower case. For example, "
        // Revenue " adds "Revenue" and "revenue", while an alias that is already lower case adds
        // one entry.
        String normalized = alias.trim();
        if (normalized.length() == 0) {
            return;
        }
        aliases.add(normalized);
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, for
        // instance avoiding the Turkish dotless i.
        aliases.add(normalized.toLowerCase(Locale.ROOT));
    }

    private List<String> resolveRelatedFieldIds(BaseFieldConfigVO fieldConfig) {
        List<String> relatedFieldIds = new ArrayList<>();
        // Only numeric and text configs carry related field ids; any other config type yields an
        // empty list.
        if (fieldConfig instanceof NumericFieldConfigVO) {
            // The ids are copied into a fresh list, so the field does not share the config's list.
            relatedFieldIds.addAll(((NumericFieldConfigVO) fieldConfig).getRelatedFieldIds());
        } else if (fieldConfig instanceof TextFieldConfigVO) {
            relatedFieldIds.addAll(((TextFieldConfigVO) fieldConfig).getRelatedFieldIds());
        }
        return relatedFieldIds;
    }

    private void registerField(
            SubjectQueryField field,
            Map<String, List<SubjectQueryField>> fieldsByFieldId,
            Map<String, List<SubjectQueryField>> fieldsByLogicalName,
            Map<String, Set<String>> fieldOwnershipIndex) {

        // The same fieldId in different tables lands in one list, so a lookup by bare id can
        // return several fields.
        fieldsByFieldId.computeIfAbsent(field.getFieldId(), key -> new ArrayList<>()).add(field);
        for (String alias : field.getAliases()) {
            // Every alias, including its lower-case form, maps to all the fields that use it
            // across tables.
            fieldsByLogicalName.computeIfAbsent(alias, key -> new ArrayList<>()).add(field);
            // Ownership records the physical tableId, not the composite key.
            fieldOwnershipIndex.computeIfAbsent(alias, key -> new LinkedHashSet<>())
                    .add(field.getTableId());
        }
    }
}
