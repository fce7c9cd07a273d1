/*
 * Produces recall entries from the synonym tags configured for each field in a catalog table's
 * semantic config. getRecallData loads the catalog's tables, keeps those accepted by matchesTable
 * and has collectSynonymData append one entry per non-empty tag into a shared list. A field with
 * tags A, B and C yields three entries carrying the same table and field name. No standard word is
 * set here; the field name is what links a hit back to the column. An exception returns an empty
 * list and discards what was gathered.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * DC 字段同义词数据提供者
 * 从表语义配置的 synonymTags 中读取字段同义词，
 * 一个同义词生成一条知识数据，同一字段多个同义词生成多条。
 */
public class DCFieldSynonymKnowledgeDataProvider extends AbstractDCKnowledgeDataProvider {

    /**
     * 默认构造器
     */
    public DCFieldSynonymKnowledgeDataProvider() {
    }

    /**
     * 使用指定 CatalogResourceLoader 的构造器
     */
    DCFieldSynonymKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        super(catalogCache);
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.FIELD_SYNONYM;
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        try {
            String catalogId = context.getSubjectId();
            List<CatalogTableEntity> tables = getCatalogTables(catalogId);
            // Entries follow table order, then the field map's iteration order, then tag order.
            List<KnowledgeData> result = new ArrayList<>();

            for (CatalogTableEntity table : tables) {
                if (!matchesTable(context, table)) {
                    continue;
                }
                collectSynonymData(table, context, catalogId, result);
            }
            return result;
        } catch (Exception e) {
            // Only the message is logged, at warn level, not the stack trace.
            LogUtil.warn("DC-FIELD_SYNONYM getRecallData error, catalogId=" + context.getSubjectId()
                    + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 收集指定表的字段同义词数据
     */
    private void collectSynonymData(CatalogTableEntity table, RecallContext context,
            String catalogId, List<KnowledgeData> result) {
        CatalogSemanticConfig semanticConfig = table.getSemanticConfig();
        // A missing semantic config or field map means the table simply has no synonyms to offer.
        if (semanticConfig == null) {
            return;
        }
        Map<String, CatalogFieldSemanticConfig> fieldConfigs = semanticConfig.getFields();
        if (fieldConfigs == null) {
            return;
        }

        for (Map.Entry<String, CatalogFieldSemanticConfig> entry : fieldConfigs.entrySet()) {
            String fieldName = entry.getKey();
            // 如果上下文指定了 fieldName，则仅处理该字段
            if (context.getFieldName() != null && !context.getFieldName().equals(fieldName)) {
                // The context filter compares the map key exactly; with no filter, every
                // configured field is scanned.
                continue;
            }
            CatalogFieldSemanticConfig fieldConfig = entry.getValue();
            if (fieldConfig == null) {
                continue;
            }
            List<String> synonymTags = fieldConfig.getSynonymTags();
            // Fields without tags are skipped entirely; the field's own name or alias is not
            // emitted here.
            if (synonymTags == null || synonymTags.isEmpty()) {
                continue;
            }
            // 为每个同义词创建一条独立的 KnowledgeData
            for (String synonym : synonymTags) {
                // Blank-free tags are kept as they are, and duplicates are not removed, so a tag
                // repeated twice produces two entries.
                if (synonym == null || synonym.isEmpty()) {
                    continue;
                }
                // The map key, not anything read from fieldConfig, becomes the entry's field name.
                result.add(buildKnowledgeData(synonym, catalogId, table.getTableName(), fieldName));
            }
        }
    }
}
