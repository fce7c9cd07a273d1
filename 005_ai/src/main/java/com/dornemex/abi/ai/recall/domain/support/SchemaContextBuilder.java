/*
 * Turns a cached retrieval result into schema context for an LLM: CREATE TABLE-style text for
 * every hit table, plus a list of enriched field descriptors. build tokenizes the cached query,
 * then extractHitIds and extractFromResultList collect the distinct table keys and field hits in
 * arrival order. resolveFieldObject enriches each field hit from the semantic model's tables and
 * entity properties. appendTableDDL then writes the DDL for each table found in the model, and the
 * result map bundles retrievalId, contextText, tablesUsed and fieldsUsed; the model itself is only
 * read.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryField;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQuerySemanticModel;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryTable;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.SourceTableBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema 上下文构建器：将检索结果（tableId/name 等）转换为 DDL 文本。
 * <p>
 * 从 SubjectQueryTable 元数据中提取 tableName/fieldName 等，组装为 DDL 格式文本。
 * tableName 输出带 subjectId 前缀（{@code subjectId.tableName}）。
 */
public class SchemaContextBuilder {
    /**
     * 枚举型 TEXT 字段的最大枚举值数量，超过此阈值只输出前 20 个值。
     */
    private static final int MAX_ENUM_VALUES = 20;

    /**
     * Source of table metadata, looked up by the key that SubjectQueryTable.compositeKey produces.
     */
    private final SubjectQuerySemanticModel model;

    public SchemaContextBuilder(SubjectQuerySemanticModel model) {
        this.model = model;
    }

    /**
     * 构建结果信息（retrievalId、contextText、tablesUsed、fieldsUsed）。
     *
     * @param retrievalId   检索结果 ID
     * @param cachedContext 从缓存读取的原始数据 Map
     * @param subjectId     用于拼装带前缀的表名
     * @return 构建结果 Map
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> build(String retrievalId, Map<String, Object> cachedContext, String subjectId) {
        // The query is tokenized once here and reused by buildReason for every field hit.
        String query = (String) cachedContext.get("query");
        Set<String> queryTokens = TokenizerUtil.tokenize(query);

        // Insertion-ordered collections keep tables and fields in the order the cached items list
        // them. That order decides the sequence of DDL blocks and of fieldsUsed.
        Set<String> tableIds = new LinkedHashSet<>();
        List<Map<String, Object>> fieldObjects = new ArrayList<>();
        Map<String, Map<String, Object>> seenFields = new LinkedHashMap<>();
        // 每个表命中的子表集合：tableId -> Set<subTableName>
        Map<String, Set<String>> subTableNamesByTableId = new LinkedHashMap<>();

        extractHitIds(cachedContext, tableIds, fieldObjects, seenFields, subTableNamesByTableId, subjectId, queryTokens);

        Set<String> hitFieldNames = new LinkedHashSet<>();
        for (Map<String, Object> fo : fieldObjects) {
            String name = (String) fo.get("name");
            if (name != null) {
                hitFieldNames.add(name);
            }
        }

        // 组装 DDL（遍历所有命中表的复合 key）
        StringBuilder ddl = new StringBuilder();
        List<String> tablesUsed = new ArrayList<>();
        // Keys whose table is absent from the model add neither a tablesUsed entry nor DDL, so
        // tablesUsed can be shorter than tableIds. For example, subjectId "s1", table "orders" and
        // sub-table "items" give "s1.orders.items"; with no sub-table the name is "s1.orders".
        for (String compositeKey : tableIds) {
            SubjectQueryTable table = model.getTablesById().get(compositeKey);
            if (table == null) {
                continue;
            }
            // 构建带前缀的表名：{subjectId}.{tableName} 或 {subjectId}.{tableName}.{subTableName}
            String qualifiedName = subjectId + "." + table.getTableName();
            if (table.getSubTableName() != null && !table.getSubTableName().isEmpty()) {
                qualifiedName = qualifiedName + "." + table.getSubTableName();
            }
            // tablesUsed carries the subjectId-qualified name, while the CREATE TABLE line uses
            // the name without the subjectId prefix.
            tablesUsed.add(qualifiedName);
            appendTableDDL(ddl, table, hitFieldNames);
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("retrievalId", retrievalId);
        response.put("contextText", ddl.toString());
        response.put("tablesUsed", tablesUsed);
        response.put("fieldsUsed", fieldObjects);
        return response;
    }

    /**
     * 从缓存的检索结果中提取 tableId 和完整 field 对象（含评分和匹配理由）。
     * <p>
     * items 列表中的每个元素可包含 tableId、subTableName、name、fieldId、fieldType、score、content 等字段。
     *
     * @param cachedContext 从缓存读取的 Map
     * @param tableIds      去重后的表 ID 复合 key 集合
     * @param fieldObjects  完整 field 对象列表
     * @param seenFields    已见字段去重 Map（key: tableId|subTableName|fieldName）
     * @param subTableNamesByTableId 每个表命中的子表集合
     */
    @SuppressWarnings("unchecked")
    private void extractHitIds(Map<String, Object> cachedContext,
                               Set<String> tableIds,
                               List<Map<String, Object>> fieldObjects,
                               Map<String, Map<String, Object>> seenFields,
                               Map<String, Set<String>> subTableNamesByTableId,
                               String subjectId,
                               Set<String> queryTokens) {
        // A missing or non-list items value leaves every collection empty, which yields empty
        // contextText and empty lists.
        Object items = cachedContext.get("items");
        if (items instanceof List) {
            extractFromResultList((List<Object>) items, tableIds, fieldObjects, seenFields, subTableNamesByTableId, subjectId, queryTokens);
        }
    }

    /**
     * 从结果列表中提取 tableId 复合 key 和 field 对象（按 tableId|subTableName|name 去重）。
     */
    @SuppressWarnings("unchecked")
    private void extractFromResultList(List<Object> results,
                                       Set<String> tableIds,
                                       List<Map<String, Object>> fieldObjects,
                                       Map<String, Map<String, Object>> seenFields,
                                       Map<String, Set<String>> subTableNamesByTableId,
                                       String subjectId,
                                       Set<String> queryTokens) {
        // Items that are not maps are skipped. An item may contribute a table, a field, or both:
        // the table is recorded whenever tableId is present, and the field whenever name is
        // present, even without a tableId.
        for (Object item : results) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> r = (Map<String, Object>) item;

            String tableId = (String) r.get("tableId");
            if (tableId != null) {
                String subTableName = (String) r.get("subTableName");
                String compositeKey = SubjectQueryTable.compositeKey(tableId, subTableName);
                tableIds.add(compositeKey);
                // 记录该表命中的子表
                if (subTableName != null && !subTableName.isEmpty()) {
                    subTableNamesByTableId.computeIfAbsent(tableId, k -> new LinkedHashSet<>()).add(subTableName);
                }
            }

            String fieldName = (String) r.get("name");
            if (fieldName != null) {
                String subTableName = (String) r.get("subTableName");
                // For example, tableId "t1" with no sub-table and name "amount" gives the key
                // "t1||amount". The first item with a given key wins, so its score and reason are
                // kept and later duplicates are ignored.
                String dedupKey = (tableId != null ? tableId : "") + "|"
                        + (subTableName != null ? subTableName : "") + "|" + fieldName;
                if (!seenFields.containsKey(dedupKey)) {
                    Map<String, Object> fieldObj = resolveFieldObject(r, tableId, subjectId, queryTokens);
                    seenFields.put(dedupKey, fieldObj);
                    fieldObjects.add(fieldObj);
                }
            }
        }
    }

    /**
     * 从缓存中的字段数据提取 field 信息，通过 fieldId 和 fieldName 双重匹配 SubjectQueryField 获取别名和正确类型。
     * <p>
     * 匹配优先级：
     * <ol>
     *   <li>fieldId 匹配（fieldId 为空时跳过）</li>
     *   <li>fieldName 精确匹配 displayName</li>
     * </ol>
     * SubjectQueryField.propertyName 与 Property.name 同义。
     * <p>
     * reason 由 query 与 content 的分词交集生成。
     */
    private Map<String, Object> resolveFieldObject(Map<String, Object> cachedResult,
                                                   String tableId,
                                                   String subjectId,
                                                   Set<String> queryTokens) {
        // The SubjectQueryField is matched by fieldId first, then by display name. After that
        // comes the entity Property whose name equals that field's propertyName, and each later
        // source overrides values from the earlier one. When nothing matches, the cached name is
        // used as is, with null alias and associateName. A score that is not a Number becomes 0,
        // and isMetric depends only on the cached type code, which then sets isAggregatable and
        // isFilterable.
        String fieldName = (String) cachedResult.get("name");
        String fieldId = (String) cachedResult.get("fieldId");
        String rawFieldType = (String) cachedResult.get("fieldType");
        Object scoreObj = cachedResult.get("score");
        float score = scoreObj instanceof Number ? ((Number) scoreObj).floatValue() : 0f;
        String content = (String) cachedResult.get("content");

        // fieldType 为 "1" 表示度量字段
        boolean isMetric = "1".equals(rawFieldType);
        String propName = fieldName;
        String propAssociateName = null;
        String propAlias = null;
        boolean isPk = false;
        String physicalDataType = null;

        // 构建复合 key，支持子表同名字段查找
        String subTableName = (String) cachedResult.get("subTableName");
        String compositeKey = tableId != null ? SubjectQueryTable.compositeKey(tableId, subTableName) : null;
        // Without a tableId there is no lookup, so sqt, sqf and the qualified table name all stay
        // null.
        SubjectQueryTable sqt = compositeKey != null ? model.getTablesById().get(compositeKey) : null;
        SubjectQueryField sqf = null;
        if (sqt != null) {
            if (fieldId != null) {
                sqf = findFieldInTable(sqt, fieldId);
            }
            if (sqf == null && fieldName != null) {
                sqf = findFieldInTableByDisplayName(sqt, fieldName);
            }
        }

        // 通过 propertyName == name 从 Property 获取物理类型、主键等属性
        if (sqf != null && sqt != null) {
            propAlias = sqf.getDisplayName();
            AbstractEntity tableEntity = sqt.getEntity();
            if (tableEntity != null && tableEntity.getProperties() != null) {
                for (Property p : tableEntity.getProperties()) {
                    // The first property with the matching name is used. Its alias replaces the
                    // field's display name even when that alias is null.
                    if (p.getName().equals(sqf.getPropertyName())) {
                        isPk = p.isPkProperty();
                        physicalDataType = p.getDataType() == null ? null : p.getDataType().name();
                        // 用 Property 的值覆盖
                        propName = p.getName();
                        propAssociateName = p.getAssociateName();
                        propAlias = p.getAlias();
                        break;
                    }
                }
            }
        }

        String fieldTypeLabel;
        // The type label is taken from the property's physical data type name first, then the
        // semantic field type name, then the translated cache code.
        if (physicalDataType != null) {
            // 优先使用物理类型
            fieldTypeLabel = physicalDataType;
        } else if (sqf != null && sqf.getFieldType() != null) {
            fieldTypeLabel = sqf.getFieldType().name();
        } else {
            // 回退到缓存中的类型码
            fieldTypeLabel = resolveFieldTypeLabel(rawFieldType);
        }

        // 构建带前缀的 tableName：{subjectId}.{tableName} 或 {subjectId}.{tableName}.{subTableName}
        String qualifiedTableName = null;
        // The qualified name follows the same rules as tablesUsed in build. It stays null without
        // a subjectId or a resolved table.
        if (subjectId != null && sqt != null) {
            qualifiedTableName = subjectId + "." + sqt.getTableName();
            if (sqt.getSubTableName() != null && !sqt.getSubTableName().isEmpty()) {
                qualifiedTableName = qualifiedTableName + "." + sqt.getSubTableName();
            }
        }

        // 根据 content 与 query 的交集生成匹配理由
        String reason = buildReason(queryTokens, content, score);

        Map<String, Object> field = new LinkedHashMap<>();
        field.put("tableName", qualifiedTableName);
        field.put("fieldName", propName);
        field.put("name", propName);
        field.put("associateName", propAssociateName);
        field.put("alias", propAlias);
        field.put("fieldType", fieldTypeLabel);
        field.put("isMetric", isMetric);
        field.put("isPk", isPk);
        field.put("isAggregatable", isMetric);
        field.put("isFilterable", !isMetric);
        field.put("score", score);
        field.put("reason", reason);
        return field;
    }

    /**
     * 根据 query 与 field content 的分词交集，生成匹配理由（最多列出 5 个匹配词）。
     *
     * @param queryTokens query 的分词集合
     * @param content    字段的 content 字符串
     * @param score      命中分数
     * @return 人类可读的匹配理由
     */
    private String buildReason(Set<String> queryTokens, String content, float score) {
        // Matched tokens are listed in the intersection's iteration order, comma-separated, at
        // most five; for example, matches sales and region give "匹配词: sales, region". When nothing
        // matches, the builder is still empty, so the fixed fallback text is returned.
        Set<String> contentTokens = TokenizerUtil.tokenize(content);
        Set<String> matched = TokenizerUtil.intersect(queryTokens, contentTokens);
        StringBuilder sb = new StringBuilder();
        if (!matched.isEmpty()) {
            sb.append("匹配词: ");
            int count = 0;
            for (String token : matched) {
                if (count > 0) {
                    sb.append(", ");
                }
                sb.append(token);
                if (++count >= 5) {
                    break;
                }
            }
        }
        if (sb.length() == 0) {
            sb.append("综合评分匹配");
        }
        return sb.toString();
    }

    /**
     * 从 SubjectQueryTable 中按 fieldId 查找 SubjectQueryField。
     *
     * @return 匹配的 SubjectQueryField，未找到返回 null
     */
    private SubjectQueryField findFieldInTable(SubjectQueryTable table, String fieldId) {
        if (table == null || fieldId == null) {
            return null;
        }
        // Linear scan that returns the first field with an equal fieldId; any later duplicates are
        // never reached.
        for (SubjectQueryField f : table.getFields()) {
            if (fieldId.equals(f.getFieldId())) {
                return f;
            }
        }
        return null;
    }

    /**
     * 按 displayName 在 {@link SubjectQueryTable#getFields()} 的所有字段中查找 SubjectQueryField。
     *
     * @return 匹配的 SubjectQueryField，未找到返回 null
     */
    private SubjectQueryField findFieldInTableByDisplayName(SubjectQueryTable table, String displayName) {
        if (table == null || displayName == null) {
            return null;
        }
        // Matching is exact and case-sensitive, and the first match wins.
        for (SubjectQueryField f : table.getFields()) {
            if (displayName.equals(f.getDisplayName())) {
                return f;
            }
        }
        return null;
    }

    // 类型码映射：1→NUMERIC，2→TEXT，3→TIME，其他原样返回
    private String resolveFieldTypeLabel(String fieldTypeCode) {
        // For example, "2" gives TEXT, while an unknown code such as "7" is returned unchanged;
        // null stays null.
        if (fieldTypeCode == null) {
            return null;
        }
        switch (fieldTypeCode) {
            case "1":
                return "NUMERIC";
            case "2":
                return "TEXT";
            case "3":
                return "TIME";
            default:
                return fieldTypeCode;
        }
    }

    /**
     * Writes one table block: the CREATE TABLE statement with every field of the table, not only
     * the hit ones, followed by comment lines for the description, enum values and relations. A
     * sub-table is written into the quoted name, for example "orders.items".
     */
    private void appendTableDDL(StringBuilder ddl, SubjectQueryTable table, Set<String> hitFieldNames) {
        String tableName = table.getTableName();
        String ddlTableName = tableName;
        if (table.getSubTableName() != null && !table.getSubTableName().isEmpty()) {
            ddlTableName = tableName + "." + table.getSubTableName();
        }
        ddl.append("CREATE TABLE \"").append(ddlTableName).append("\" (\n");

        // DDL 输出所有表字段，让 LLM 看到完整表结构以便自由选择列
        List<SubjectQueryField> fields = table.getFields();
        for (int i = 0; i < fields.size(); i++) {
            SubjectQueryField field = fields.get(i);
            ddl.append("  \"").append(field.getPropertyName()).append("\" ");
            ddl.append(mapSqlType(field.getFieldType()));
            // The comma is written before the display-name comment. Appending it after would put
            // it inside the -- comment and leave the columns unseparated.
            if (i < fields.size() - 1) {
                ddl.append(",");
            }
            // 注释中包含 displayName，帮助 LLM 理解字段语义
            if (field.getDisplayName() != null && !field.getDisplayName().equals(field.getPropertyName())) {
                // The display name is added only when it is non-null and differs from the column
                // name.
                ddl.append(" -- ").append(field.getDisplayName());
            }
            ddl.append("\n");
        }
        ddl.append(");\n");

        // 表级别描述
        if (tableName != null && !tableName.equals(table.getTableId())) {
            // A description line appears only when the table name differs from the table id, and
            // it uses the name itself as the text.
            ddl.append("-- 描述: ").append(tableName).append("\n");
        }

        // TEXT 枚举字段输出允许的取值列表（帮助 LLM 生成精确 WHERE 条件）
        for (SubjectQueryField field : fields) {
            // Only TEXT fields with at least two aliases get a hint. With 25 aliases, the first 20
            // are listed followed by ", ..."; with exactly 20, all are listed and no ellipsis is
            // added.
            if (field.getFieldType() == FieldType.TEXT
                    && field.getAliases() != null
                    && field.getAliases().size() > 1) {
                List<String> values = field.getAliases();
                int limit = Math.min(values.size(), MAX_ENUM_VALUES);
                StringBuilder enumHint = new StringBuilder("-- ");
                enumHint.append(field.getPropertyName()).append(" 枚举值: [");
                for (int i = 0; i < limit; i++) {
                    if (i > 0) {
                        enumHint.append(", ");
                    }
                    enumHint.append(values.get(i));
                }
                if (values.size() > MAX_ENUM_VALUES) {
                    enumHint.append(", ...");
                }
                enumHint.append("]");
                ddl.append(enumHint).append("\n");
            }
        }

        // 关联关系
        SourceTableBox box = table.getSourceTableBox();
        // Every relation of the table's source box is listed as "from property -> target
        // entity.property". The type in parentheses is left empty when related is null.
        if (box != null && box.getRelations() != null) {
            for (Relation relation : box.getRelations()) {
                String relType = relation.getRelated() == null ? "" : relation.getRelated().toPersistance();
                ddl.append("-- FK: ").append(relation.getFromProperty())
                        .append(" -> ").append(relation.getToEntity()).append(".").append(relation.getToProperty())
                        .append(" (").append(relType).append(")").append("\n");
            }
        }
        // Blank line that separates this block from the next table's CREATE TABLE.
        ddl.append("\n");
    }

    private String mapSqlType(FieldType fieldType) {
        // Only NUMERIC maps to REAL; TIME, TEXT, null and any other value all become TEXT.
        if (fieldType == null) {
            return "TEXT";
        }
        switch (fieldType) {
            case NUMERIC:
                return "REAL";
            case TIME:
                return "TEXT";
            case TEXT:
            default:
                return "TEXT";
        }
    }

}
