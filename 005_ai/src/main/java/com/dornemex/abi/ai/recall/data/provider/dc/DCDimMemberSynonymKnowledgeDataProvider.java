/*
 * Produces recall entries from the curated synonyms of dimension members, held in each catalog
 * table's semantic configuration. getRecallData loads the catalog's tables, keeps those accepted
 * by matchesTable and passes each one to collectDimMemberSynonymData. That method walks the
 * per-field semantic configs and defers to collectSynonymsFromDimMembers. Each non-empty synonym
 * becomes one entry whose content is the synonym and whose standard word is the member value. All
 * three methods append into the one result list that getRecallData creates, and an exception
 * returns an empty list instead.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogDimMember;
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
 * DC 维度成员同义词数据提供者
 * 从表语义配置的 dimensionMembers 中读取同义词，
 * 每个同义词生成一条知识数据，standardWord 为该成员的取值。
 */
public class DCDimMemberSynonymKnowledgeDataProvider extends AbstractDCKnowledgeDataProvider {

    /**
     * 默认构造器
     */
    public DCDimMemberSynonymKnowledgeDataProvider() {
    }

    /**
     * 使用指定 CatalogResourceLoader 的构造器
     */
    DCDimMemberSynonymKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        super(catalogCache);
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.DIM_MEMBER_SYNONYM;
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        try {
            String catalogId = context.getSubjectId();
            List<CatalogTableEntity> tables = getCatalogTables(catalogId);
            // Entries are appended in table order, then in the field map's iteration order, then
            // in member and synonym order.
            List<KnowledgeData> result = new ArrayList<>();

            for (CatalogTableEntity table : tables) {
                if (!matchesTable(context, table)) {
                    continue;
                }
                collectDimMemberSynonymData(table, context, catalogId, result);
            }
            return result;
        } catch (Exception e) {
            // Only the message is logged, at warn level. Entries gathered before the failure are
            // discarded.
            LogUtil.warn("DC-DIM_MEMBER_SYNONYM getRecallData error, catalogId=" + context.getSubjectId()
                    + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 收集指定表的维度成员同义词数据
     */
    private void collectDimMemberSynonymData(CatalogTableEntity table, RecallContext context,
            String catalogId, List<KnowledgeData> result) {
        CatalogSemanticConfig semanticConfig = table.getSemanticConfig();
        // A table without a semantic config or field map simply contributes nothing; this is not
        // treated as an error.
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
                // The filter compares the map key exactly; with no field in the context, every
                // configured field is scanned.
                continue;
            }
            CatalogFieldSemanticConfig fieldConfig = entry.getValue();
            if (fieldConfig == null) {
                continue;
            }
            // The field name passed on is the map key, not a name read from the config object.
            collectSynonymsFromDimMembers(fieldConfig, catalogId,
                    table.getTableName(), fieldName, result);
        }
    }

    /**
     * 从 dimensionMembers 中收集同义词数据
     */
    private void collectSynonymsFromDimMembers(CatalogFieldSemanticConfig fieldConfig,
            String catalogId, String tableName, String fieldName,
            List<KnowledgeData> result) {
        List<CatalogDimMember> dimensionMembers = fieldConfig.getDimensionMembers();
        if (dimensionMembers == null || dimensionMembers.isEmpty()) {
            return;
        }

        for (CatalogDimMember member : dimensionMembers) {
            // value is not checked, so a member whose value is null still emits its synonyms, each
            // with a null standard word.
            String value = member.getValue();
            List<String> synonyms = member.getSynonyms();
            // A member with no synonyms produces no entry; the member value itself is never
            // emitted by this provider.
            if (synonyms == null || synonyms.isEmpty()) {
                continue;
            }
            // 为每个同义词创建一条独立的 KnowledgeData
            for (String synonym : synonyms) {
                // Duplicates are not removed: the same synonym listed twice yields two entries.
                if (synonym == null || synonym.isEmpty()) {
                    continue;
                }
                // Recall matches on the alternate wording, and the standard word maps a hit back
                // to the member. For example, value Shanghai with synonym SH yields content SH and
                // standard word Shanghai.
                KnowledgeData data = buildKnowledgeData(synonym, catalogId, tableName, fieldName);
                // standardWord 为该成员的取值
                data.setStandardWord(value);
                result.add(data);
            }
        }
    }
}
