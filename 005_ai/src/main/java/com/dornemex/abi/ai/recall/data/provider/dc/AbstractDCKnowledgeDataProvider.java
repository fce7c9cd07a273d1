/*
 * Base for DataCloud-backed providers, which answer recall requests only. Table and field data
 * comes from a CatalogResourceLoader that serves cached catalog resources or calls the remote
 * service. Subclasses list a catalog's tables with getCatalogTables, filter them against the
 * context with matchesTable, and wrap rendered text with buildKnowledgeData, which tags the source
 * with the subclass's own type.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogResourceEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;

import java.util.Collections;
import java.util.List;

/**
 * DataCloud 知识数据提供者抽象基类。
 * 通过 {@link CatalogResourceLoader} 获取数据（会话缓存 + 远程服务），
 * 子类实现 {@link #getSourceType()}、{@link #getRecallData(RecallContext)} 和各自的过滤逻辑。
 */
public abstract class AbstractDCKnowledgeDataProvider implements KnowledgeDataProvider {

    protected final CatalogResourceLoader catalogCache;

    protected AbstractDCKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        this.catalogCache = catalogCache;
    }

    /**
     * Without an injected loader, each provider instance creates its own; cached data still lives
     * in the session store, not in the loader.
     */
    protected AbstractDCKnowledgeDataProvider() {
        this(new CatalogResourceLoader());
    }

    /**
     * Always throws, so callers must use getRecallData for these sources.
     */
    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        // DataCloud 数据源不支持此方法
        throw new UnsupportedOperationException(
                "DataCloud Provider 不支持 getData，请使用 getRecallData");
    }

    /**
     * 获取指定目录下的表实体列表。
     */
    protected List<CatalogTableEntity> getCatalogTables(String catalogId) {
        // Any exception from the loader, such as a failed remote call, propagates from here. A
        // null resource or a null tables list becomes an empty list.
        CatalogResourceEntity resource = catalogCache.get(catalogId);
        return (resource != null && resource.getTables() != null)
                ? resource.getTables() : Collections.emptyList();
    }

    /**
     * 判断表是否匹配 RecallContext 的过滤条件。
     * 如果 context.tableId 为 null 或匹配表名/资源ID，返回 true。
     */
    protected boolean matchesTable(RecallContext context, CatalogTableEntity table) {
        String tableId = context.getTableId();
        // A null tableId matches every table. Otherwise the id must equal either the table name or
        // the resource id exactly. An empty string is not treated as absent.
        return tableId == null
                || tableId.equals(table.getTableName())
                || tableId.equals(table.getResourceId());
    }

    /**
     * 构建 KnowledgeSource + KnowledgeData 的便捷方法。
     */
    protected KnowledgeData buildKnowledgeData(String content, String catalogId,
                                                String tableName, String fieldName) {
        // The catalog id is stored in the subjectId slot and the table name in the tableId slot.
        // Source type comes from the subclass.
        KnowledgeSource source = new KnowledgeSource();
        source.setSourceType(getSourceType());
        source.setSubjectId(catalogId);
        source.setTableId(tableName);
        source.setFieldName(fieldName);
        source.setRecalledContent(content);

        // No knowledge id exists for catalog-derived data, so null is passed.
        KnowledgeData data = KnowledgeDataBuilder.build(null, content);
        data.setSource(source);
        data.setSourceType(getSourceType());
        return data;
    }
}
