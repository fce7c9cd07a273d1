/*
 * Turns the distinct non-null values actually stored in one table column into recall entries, one
 * entry per value. getRecallData needs both table and field from the RecallContext. It takes the
 * dataspace name from the catalog table list through resolveDataspaceName and falls back to the
 * context's space id, then hands off to queryDimMembers. queryDimMembers builds a quoted SELECT
 * DISTINCT statement, runs it through DwDB routed by dataspace name under the current user's
 * context, and wraps each value with buildKnowledgeData. An exception anywhere in that chain is
 * logged and becomes an empty list.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.domain.support.QingContextConverter;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.bos.qing.dw.model.DataspaceRouteKey;
import com.dornemex.bos.qing.dw.model.DwSql;
import com.dornemex.bos.qing.dw.model.SqlType;
import com.dornemex.bos.qing.dw.sqlquery.DwDB;
import com.dornemex.bos.qing.dw.sqlquery.DwTableResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DC 字段实际值数据提供者
 * 通过 SELECT DISTINCT 查询指定表字段的去重取值，每个取值生成一条知识数据。
 * 必须同时指定 tableId 与 fieldName。
 */
public class DCDimMemberKnowledgeDataProvider extends AbstractDCKnowledgeDataProvider {

    /**
     * 未指定候选数上限时，每个字段默认查询的行数上限
     */
    private static final int DEFAULT_CANDIDATE_LIMIT = 500;

    /**
     * 默认构造器
     */
    public DCDimMemberKnowledgeDataProvider() {
    }

    /**
     * 使用指定 CatalogResourceLoader 的构造器
     */
    DCDimMemberKnowledgeDataProvider(CatalogResourceLoader catalogCache) {
        super(catalogCache);
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.DIM_MEMBER;
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        try {
            String catalogId = context.getSubjectId();
            String tableName = context.getTableId();
            String fieldName = context.getFieldName();

            // Only table and field are checked here; a null subject id still reaches
            // resolveDataspaceName, whose own catch turns a lookup failure into null and so into
            // the space-id fallback.
            if (tableName == null || fieldName == null) {
                // tableId 和 fieldName 必须指定，否则不查询
                return Collections.emptyList();
            }

            // 优先取 Catalog 配置的 dataspaceName，缺失时 fallback 到 context.spaceId
            String dataspaceName = resolveDataspaceName(catalogId, tableName);
            // An empty catalog value counts as missing, just like null. For example, a catalog
            // entry with an empty dataspace name falls back to context.getSpaceId().
            if (dataspaceName == null || dataspaceName.isEmpty()) {
                dataspaceName = context.getSpaceId();
            }
            // With neither source there is no route for the query, so nothing is queried and no
            // entries are returned.
            if (dataspaceName == null || dataspaceName.isEmpty()) {
                return Collections.emptyList();
            }

            // context.getCandidateLimit() may be null; queryDimMembers maps null to
            // DEFAULT_CANDIDATE_LIMIT.
            return queryDimMembers(dataspaceName, catalogId, tableName, fieldName, context.getCandidateLimit());
        } catch (Exception e) {
            // The message is built from the context getters because the locals are scoped inside
            // the try. The full exception is logged, and callers get an empty list instead of the
            // error.
            LogUtil.error("DC-DIM_MEMBER getRecallData error, catalogId=" + context.getSubjectId()
                    + ", table=" + context.getTableId() + ", field=" + context.getFieldName(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 通过 DwDB 执行 SELECT DISTINCT 探查指定字段实际值
     * SQL 形如：SELECT DISTINCT [fieldName] FROM [tableName] WHERE [fieldName] IS NOT NULL LIMIT N
     *
     * @param dataspaceName  数据空间名称
     * @param catalogId      目录ID
     * @param tableName      表名
     * @param fieldName      字段名
     * @param candidateLimit 调用方显式指定的候选数上限（null 表示使用默认）
     * @return 字段实际值的知识数据列表
     */
    private List<KnowledgeData> queryDimMembers(String dataspaceName, String catalogId,
            String tableName, String fieldName, Integer candidateLimit) throws Exception {
        // 1. 解析 candidateLimit，未指定时使用 DEFAULT_CANDIDATE_LIMIT
        int limit = (candidateLimit != null) ? candidateLimit : DEFAULT_CANDIDATE_LIMIT;

        // 2. 构造 SQL：SELECT DISTINCT 探查指定字段去重值（双引号标识符）
        String sql = "SELECT DISTINCT " + quoteIdentifier(fieldName) + " FROM " + quoteIdentifier(tableName)
                + " WHERE " + quoteIdentifier(fieldName) + " IS NOT NULL LIMIT " + limit;

        // Rows are appended in the order the result set returns them; the statement has no ORDER
        // BY, so that order is left to the database.
        List<KnowledgeData> result = new ArrayList<>();

        // 3. 通过 DwDB.queryLocal 按 dataspaceName 路由执行查询
        DwSql dwSql = DwSql.create(DataspaceRouteKey.routeByDataspaceName(dataspaceName), sql, SqlType.STANDARD, null);
        // try-with-resources closes the result set even when reading a row throws. The exception
        // still propagates to getRecallData's catch, so entries gathered so far are dropped.
        try (DwTableResultSet rs = DwDB.queryLocal(dwSql,
                QingContextConverter.fromUserContext(UserContext.getCurrent()))) {
            while (rs.next()) {
                // The statement selects a single column, and that column is read here as column 1.
                Object val = rs.getColumnData(1);
                // Null cells are skipped here as well, on top of the IS NOT NULL filter in the
                // statement.
                if (val == null) {
                    continue;
                }
                // Values become text through toString, so a numeric 42 yields "42". Values with
                // empty text are dropped, so the list can be shorter than the limit.
                String content = val.toString();
                if (content.isEmpty()) {
                    continue;
                }
                // Every entry shares the same catalog, table and field and differs only in
                // content.
                result.add(buildKnowledgeData(content, catalogId, tableName, fieldName));
            }
        }
        return result;
    }

    /**
     * 以双引号包裹标识符，并转义其中的双引号
     */
    private static String quoteIdentifier(String name) {
        // Doubling embedded quotes keeps the name a single identifier, e.g. my"col becomes
        // "my""col". Both callers pass names already checked non-null in getRecallData.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 根据 catalogId + tableName 从 Catalog 配置解析 dataspaceName
     *
     * @param catalogId 目录ID
     * @param tableName 表名
     * @return dataspaceName；未找到或解析失败时返回 null
     */
    private String resolveDataspaceName(String catalogId, String tableName) {
        try {
            List<CatalogTableEntity> tables = getCatalogTables(catalogId);
            for (CatalogTableEntity table : tables) {
                // The comparison is exact and case-sensitive, and the first matching table wins;
                // later tables with the same name are ignored.
                if (tableName.equals(table.getTableName())) {
                    return table.getDataspaceName();
                }
            }
        } catch (Exception e) {
            // Only the message is logged, at warn level, and null is returned so getRecallData can
            // fall back to the space id.
            LogUtil.warn("Failed to resolve dataspaceName for table=" + tableName + ": " + e.getMessage());
        }
        return null;
    }
}
