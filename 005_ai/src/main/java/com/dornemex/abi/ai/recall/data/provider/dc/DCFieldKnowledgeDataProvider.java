/*
 * Produces one recall entry per catalog field, using the field's alias as the searchable text and
 * the field name when the alias is null. getRecallData loads the catalog's tables, keeps those
 * accepted by matchesTable and lets collectFieldData append into one shared list. A field name in
 * the context narrows the output to fields with exactly that name. An exception is logged and
 * returns an empty list.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DC 字段基础数据提供者
 * 每个字段生成一条知识数据，内容为字段别名（别名为 null 时使用字段名）。
 */
public class DCFieldKnowledgeDataProvider extends AbstractDCKnowledgeDataProvider {

    /**
     * 默认构造器
     */
    public DCFieldKnowledgeDataProvider() {
    }

    /**
     * 使用指定 CatalogResourceLoader 的构造器
     */
    DCFieldKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        super(catalogCache);
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.FIELD;
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        try {
            String catalogId = context.getSubjectId();
            List<CatalogTableEntity> tables = getCatalogTables(catalogId);
            List<KnowledgeData> result = new ArrayList<>();

            for (CatalogTableEntity table : tables) {
                if (!matchesTable(context, table)) {
                    continue;
                }
                collectFieldData(table, context, catalogId, result);
            }
            return result;
        } catch (Exception e) {
            LogUtil.warn("DC-FIELD getRecallData error, catalogId=" + context.getSubjectId()
                    + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 收集指定表的字段数据
     */
    private void collectFieldData(CatalogTableEntity table, RecallContext context,
            String catalogId, List<KnowledgeData> result) {
        // A table with no field list contributes nothing.
        List<CatalogFieldEntity> fields = table.getFields();
        if (fields == null) {
            return;
        }

        for (CatalogFieldEntity field : fields) {
            String fieldName = field.getFieldName();
            // 如果上下文指定了 fieldName，则仅处理该字段
            if (context.getFieldName() != null && !context.getFieldName().equals(fieldName)) {
                // With a filter set, a field whose name is null never matches. Without a filter,
                // that field can still emit an entry through its alias.
                continue;
            }
            // CONTENT = field.alias，若 alias 为 null 则降级使用 fieldName
            String content = field.getAlias() != null ? field.getAlias() : fieldName;
            // The fallback triggers only on a null alias, not an empty one. So alias "" with field
            // name amount yields no entry at all.
            if (content == null || content.isEmpty()) {
                continue;
            }
            // The real field name is stored even when the content is the alias, so a hit on the
            // alias can still be traced to the column.
            result.add(buildKnowledgeData(content, catalogId, table.getTableName(), fieldName));
        }
    }
}
