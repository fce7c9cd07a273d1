/*
 * Produces one recall entry per matched catalog table, built from the table's display name and an
 * optional semantic description. getRecallData loads the catalog's tables, filters them with
 * matchesTable and builds each text via buildTableContent. Entries carry the table name and a null
 * field name, so they describe the table as a whole. Exceptions are logged and yield an empty
 * list.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DC 表级基础数据提供者
 * 每张表生成一条知识数据，内容为表别名（或表名）加语义描述。
 */
public class DCTableKnowledgeDataProvider extends AbstractDCKnowledgeDataProvider {

    /**
     * 默认构造器
     */
    public DCTableKnowledgeDataProvider() {
    }

    /**
     * 使用指定 CatalogResourceLoader 的构造器
     */
    DCTableKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        super(catalogCache);
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.TABLE;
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
                String content = buildTableContent(table);
                // The field argument is null because a table entry is not tied to any column.
                result.add(buildKnowledgeData(content, catalogId, table.getTableName(), null));
            }
            return result;
        } catch (Exception e) {
            // Only the message is logged; entries built before the failure are dropped.
            LogUtil.warn("DC-TABLE getRecallData error, catalogId=" + context.getSubjectId()
                    + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 构建表级内容
     * 表别名（为空时使用表名），有语义描述时追加 " - " + 语义描述
     */
    private String buildTableContent(CatalogTableEntity table) {
        String tableAlias = table.getTableAlias();
        StringBuilder content = new StringBuilder();

        // Null and empty aliases are treated alike, and both fall back to the table name.
        if (tableAlias != null && !tableAlias.isEmpty()) {
            content.append(tableAlias);
        } else {
            // 若 tableAlias 为空，降级使用 tableName
            content.append(table.getTableName());
        }

        CatalogSemanticConfig semanticConfig = table.getSemanticConfig();
        if (semanticConfig != null) {
            String semanticDesc = semanticConfig.getSemanticDescription();
            // A null or empty description adds nothing, including no separator. For example, alias
            // Sales Orders with description daily detail gives "Sales Orders - daily detail", and
            // with no description just "Sales Orders".
            if (semanticDesc != null && !semanticDesc.isEmpty()) {
                content.append(" - ").append(semanticDesc);
            }
        }

        return content.toString();
    }
}
