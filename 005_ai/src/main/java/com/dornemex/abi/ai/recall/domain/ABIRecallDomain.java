/*
 * Serves the data assistant's recall tools. It runs every configured recall strategy over a
 * normalized RecallContext and merges their items. It then shapes them into table, field or
 * filter-value answers and caches the raw items under a random retrievalId, so buildSchemaContext
 * and explainRetrievalResult can read them back until the cache entry expires. Beside recall, it
 * answers metadata questions (table and field metadata, dataset info, enum values, join paths) by
 * combining MetadataDao rows, parsed entity XML and a semantic model that loadSemanticModel builds
 * on each call. Row counts and distinct counts run as SQL against the data-table engine and are
 * kept in the global session cache for three hours. The typed API entry points check subject
 * permission first, call the Map-returning methods and convert their maps to DTOs, so the map keys
 * written by one layer must match those read by the other.
 */
package com.dornemex.abi.ai.recall.domain;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.dataprofile.domain.DataProfileDomain;
import com.dornemex.abi.ai.dataprofile.domain.DataProfileIndex;
import com.dornemex.abi.ai.dataprofile.domain.DataProfileProjection;
import com.dornemex.abi.ai.harness.domain.SubjectPermissionCheckDomain;
import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.dao.MetadataDao;
import com.dornemex.abi.ai.recall.data.semantic.CachingSourceTableModelReader;
import com.dornemex.abi.ai.recall.data.semantic.DefaultSourceTableModelReader;
import com.dornemex.abi.ai.recall.data.semantic.DefaultSubjectConfigReader;
import com.dornemex.abi.ai.recall.data.semantic.DefaultSubjectQuerySemanticModelBuilder;
import com.dornemex.abi.ai.recall.data.semantic.DefaultTableConfigReader;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryField;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQuerySemanticModel;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryTable;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.domain.merge.DefaultRecallResultMerger;
import com.dornemex.abi.ai.recall.domain.merge.RecallResultMerger;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategy;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyFactory;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;
import com.dornemex.abi.ai.recall.domain.support.DirectSqlDataTableEngineExecutor;
import com.dornemex.abi.ai.recall.domain.support.RelationAdapter;
import com.dornemex.abi.ai.recall.domain.support.SchemaContextBuilder;
import com.dornemex.abi.ai.recall.domain.support.TableNameResolver;
import com.dornemex.abi.ai.recall.domain.support.TokenizerUtil;
import com.dornemex.abi.ai.recall.enums.ChannelType;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.model.RecallResult;
import com.dornemex.abi.ai.recall.model.dto.DatasetInfoDTO;
import com.dornemex.abi.ai.recall.model.dto.DirectSqlQueryResultDTO;
import com.dornemex.abi.ai.recall.model.dto.FieldInfoDTO;
import com.dornemex.abi.ai.recall.model.dto.FilterValueItemDTO;
import com.dornemex.abi.ai.recall.model.dto.FilterValuesResultDTO;
import com.dornemex.abi.ai.recall.model.dto.SqlExecuteResultDTO;
import com.dornemex.abi.ai.recall.model.dto.TableInfoDTO;
import com.dornemex.abi.ai.recall.param.GetDatasetInfoParam;
import com.dornemex.abi.ai.recall.param.GetFieldMetadataParam;
import com.dornemex.abi.ai.recall.param.RecallFilterValuesParam;
import com.dornemex.abi.ai.recall.param.SqlExecuteParam;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.query.api.utils.analyse.model.JoinEdge;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.table.domain.AnalysisTableDomain;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 取数助手召回领域门面。
 * <p>
 * 负责加载 semantic model、协调 dao 查询、组装领域对象，
 * 委托 {@link RecallStrategy} 处理多路召回，委托 {@link RecallResultMerger}
 * 合并候选结果，并输出 recall tools 所需的中间结果（retrievalId、
 * results、totalCandidates、confidence）。
 * </p>
 * <p>
 * 同时对外暴露 {@link #recall(RecallContext)} 作为内部多路召回能力。
 * </p>
 *
 */
public class ABIRecallDomain implements RecallDomain {

    /** 默认 topK 返回数量。 */
    private static final int DEFAULT_TOP_K = 10;
    /** fieldType=1 表示数值字段。 */
    private static final String FIELD_TYPE_NUMERIC = "1";
    /** 原始字段在返回结构中的 fieldType 值。 */
    private static final String FIELD_SOURCE_TYPE_RAW = "raw";
    /** 计算字段在返回结构中的 fieldType 值。 */
    private static final String FIELD_SOURCE_TYPE_VIRTUAL = "virtual";

    /** recallResult 缓存 key 前缀。 */
    private static final String CACHE_KEY_PREFIX = "abi:ai:recall:";
    /** 缓存 TTL（分钟）。 */
    private static final int CACHE_TTL_MINUTES = 15;

    /** 采样值数量上限。 */
    private static final int MAX_SAMPLE_VALUES = 500;

    /**
     * getAllDatasetInfo 中每个字段返回的样例值数量。
     * <p>
     * 实际先查询 topK * 10 条，再在应用层去重后取前 topK 条。
     * </p>
     */
    private static final int DEFAULT_SAMPLE_VALUES = 3;
    /** 采样倍数，用于补足应用层去重后的候选值。 */
    private static final int SAMPLE_MULTIPLIER = 10;

    /** 表总行数缓存 key 前缀。 */
    private static final String TABLE_ROW_COUNT_CACHE_PREFIX = "abi:ai:tableRowCount:";
    /** 表总行数缓存 TTL（分钟），默认 3 小时。 */
    private static final int TABLE_ROW_COUNT_CACHE_TTL_MINUTES = 180;

    /** 字段 distinct 数量缓存 key 前缀。 */
    private static final String FIELD_DISTINCT_COUNT_CACHE_PREFIX = "abi:ai:fieldDistinctCount:";
    /** 字段 distinct 数量缓存 TTL（分钟），默认 3 小时。 */
    private static final int FIELD_DISTINCT_COUNT_CACHE_TTL_MINUTES = 180;

    /** 多路召回策略链，由 {@link RecallStrategyFactory} 创建。 */
    private final List<RecallStrategy> recallStrategies;
    /** 多路召回结果合并器，统一处理跨策略去重与排序。 */
    private final RecallResultMerger recallResultMerger;
    /** 数据库执行器。 */
    private final IDBExecutor dbExecutor;
    /** 元数据 dao 委托对象。 */
    private final MetadataDao metadataDao;
    /**
     * Set once by each constructor. A null channel passed to the two-argument constructor falls
     * back to ChannelType.ABI, so the field is never null after construction.
     */
    private final ChannelType channel;

    /**
     * 使用 ABI 渠道默认召回策略构造领域实例。
     */
    public ABIRecallDomain(IDBExecutor dbExecutor) {
        // Delegates with ChannelType.ABI. The default strategy chain, the permission checks and
        // the MetadataDao all end up using this same executor.
        this(ChannelType.ABI, dbExecutor);
    }

    /**
     * 使用指定渠道构造领域实例。
     *
     * @param channel 渠道类型；为空时回退 ABI
     */
    public ABIRecallDomain(ChannelType channel, IDBExecutor dbExecutor) {
        // Replacing a null channel here keeps every later read of the field free of null checks.
        this.channel = channel != null ? channel : ChannelType.ABI;
        // The factory's list is kept in the order returned. recall walks it in that order, which
        // fixes the order of the per-strategy results handed to the merger.
        this.recallStrategies = RecallStrategyFactory.createDefault(dbExecutor);
        this.recallResultMerger = new DefaultRecallResultMerger();
        this.dbExecutor = dbExecutor;
        // Every metadata method goes through this DAO, so it must be set for anything beyond plain
        // recall to work.
        this.metadataDao = new MetadataDao(dbExecutor);
    }

    /**
     * 测试用构造方法，允许注入自定义召回策略。
     *
     * @param recallStrategies 自定义召回策略列表
     */
    ABIRecallDomain(List<RecallStrategy> recallStrategies) {
        // Copies the argument into an unmodifiable list, so later changes to the caller's list
        // cannot alter the strategy chain. A null argument becomes an empty chain, and recall then
        // merges an empty set of strategy results.
        this.recallStrategies = recallStrategies == null
                ? Collections.<RecallStrategy>emptyList()
                : Collections.<RecallStrategy>unmodifiableList(new ArrayList<RecallStrategy>(recallStrategies));
        this.recallResultMerger = new DefaultRecallResultMerger();
        // With a null executor and a null DAO, checkSubjectPermissionIfNeeded returns at once.
        // Methods that read metadata or query the engine need these fields, so with this
        // constructor only the recall path has what it needs.
        this.dbExecutor = null;
        this.metadataDao = null;
        this.channel = ChannelType.ABI;
    }

    /**
     * 测试用构造方法，允许注入知识库召回所需组件。
     */
    ABIRecallDomain(KnowledgeDao knowledgeDao, KnowledgeSourceDao knowledgeSourceDao, FileKnowledgeDataVectorizer fileExtractor) {
        // Passes a null executor and hands the knowledge DAOs and the file vectorizer to the
        // factory. The default chain can then include knowledge-base recall without a database.
        this.recallStrategies = Collections.unmodifiableList(
                RecallStrategyFactory.createDefault(null, knowledgeDao, knowledgeSourceDao, fileExtractor));
        this.recallResultMerger = new DefaultRecallResultMerger();
        this.dbExecutor = null;
        this.metadataDao = null;
        this.channel = ChannelType.ABI;
    }

    /**
     * 执行多路召回，并返回合并后的结果。
     * <p>
     * 内部按当前领域实例持有的策略列表顺序依次 prepare + recall，
     * 收集各策略原始结果后统一交给 {@link RecallResultMerger} 合并。
     * </p>
     */
    public RecallResult recall(RecallContext context) {
        // Normalization throws on a null context before any strategy runs and fills in default
        // queryTypes and topK. The rebuilt context, not the caller's object, is what every
        // strategy and the merger receive.
        context = normalizeRecallContext(context);
        List<RecallResult> strategyResults = new ArrayList<RecallResult>();
        for (RecallStrategy recallStrategy : recallStrategies) {
            // prepare runs right before recall on the same strategy with the same context, so a
            // strategy can set up per-query state. Strategies run one after another on the calling
            // thread.
            recallStrategy.prepare(context);
            // Each strategy's items are wrapped in their own RecallResult, so the merger can
            // dedupe and rank across strategies while knowing which list each item came from.
            strategyResults.add(new RecallResult(recallStrategy.recall(context)));
        }
        // The limit is the normalized topK. For example, a requested null or 0 arrives here as
        // DEFAULT_TOP_K, 10, so the merger always gets a positive limit.
        return recallResultMerger.merge(strategyResults, context.getTopK());
    }

    /**
     * 归一化查询类型集合。
     * <p>
     * null 或空列表表示“不限制类型”，统一解释为 ALL；否则去重后返回。
     * </p>
     */
    private List<RecallQueryType> normalizeQueryTypes(List<RecallQueryType> queryTypes) {
        // Null and empty both mean the caller set no type restriction. They are turned into a
        // single ALL entry, so strategies never see an empty type list.
        if (queryTypes == null || queryTypes.isEmpty()) {
            return Collections.singletonList(RecallQueryType.ALL);
        }
        // EnumSet.copyOf removes duplicates and returns the types in enum declaration order rather
        // than input order. The empty case is handled above because copyOf rejects an empty
        // collection that is not already an EnumSet.
        return new ArrayList<RecallQueryType>(EnumSet.copyOf(queryTypes));
    }

    /**
     * 解析 topK，缺省或非正数时使用默认召回数量。
     */
    private int resolveTopK(Integer topK) {
        // Zero and negative values count as missing. For example, -3 gives 10 and 25 gives 25. No
        // upper bound is applied.
        return topK == null || topK.intValue() <= 0 ? DEFAULT_TOP_K : topK.intValue();
    }

    /**
     * 规范化召回上下文。
     * <p>
     * 按 FIELD/TABLE/SUBJECT 范围重建上下文，并写入归一化后的 queryTypes 与 topK。
     * </p>
     */
    private RecallContext normalizeRecallContext(RecallContext context) {
        // A null context is rejected rather than defaulted, because the scope, subject and table
        // ids it carries cannot be inferred.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        List<RecallQueryType> queryTypes = normalizeQueryTypes(context.getQueryTypes());
        int topK = resolveTopK(context.getTopK());
        // The scope chooses which factory method rebuilds the context, so values outside that
        // scope are dropped; a TABLE context, for example, loses any fieldName. Any scope other
        // than FIELD or TABLE is rebuilt as a SUBJECT context.
        switch (context.getScope()) {
            case FIELD:
                // candidateLimit is passed through unchanged, while queryTypes and topK are
                // replaced by their normalized values.
                return RecallContext.field(context.getQuery(), context.getSubjectId(), context.getTableId(),
                        context.getSubTableName(), context.getFieldName(), queryTypes, topK, context.getCandidateLimit());
            case TABLE:
                return RecallContext.table(context.getQuery(), context.getSubjectId(), context.getTableId(),
                        context.getSubTableName(), queryTypes, topK, context.getCandidateLimit());
            default:
                return RecallContext.subject(context.getQuery(), context.getSubjectId(), queryTypes, topK,
                        context.getCandidateLimit());
        }
    }

    /**
     * 读取精确召回结果。
     */
    private List<RecallItem> exactItems(RecallResult result) {
        // A null result gives an empty list, so the collect steps can be chained without null
        // checks. The same rule holds for the vector, fuzzy and similarity readers below.
        return result == null ? Collections.<RecallItem>emptyList() : result.getItemsByType(RecallStrategyType.EXACT);
    }

    /**
     * 读取向量召回结果。
     */
    private List<RecallItem> vectorItems(RecallResult result) {
        // Reads only VECTOR items. Because similarityItems also includes VECTOR, adding both lists
        // for one result would repeat those items.
        return result == null ? Collections.<RecallItem>emptyList() : result.getItemsByType(RecallStrategyType.VECTOR);
    }

    /**
     * 读取模糊召回结果。
     */
    private List<RecallItem> fuzzyItems(RecallResult result) {
        return result == null ? Collections.<RecallItem>emptyList() : result.getItemsByType(RecallStrategyType.FUZZY);
    }

    /**
     * 读取相似召回结果（向量、TF-IDF、模糊）。
     */
    private List<RecallItem> similarityItems(RecallResult result) {
        // VECTOR, TFIDF and FUZZY items are read together. exactItems plus this list therefore
        // covers four strategy types; items of any other type still count in totalCandidates but
        // are not shaped into output.
        return result == null
                ? Collections.<RecallItem>emptyList()
                : result.getItemsByTypes(Arrays.asList(RecallStrategyType.VECTOR,
                RecallStrategyType.TFIDF,
                RecallStrategyType.FUZZY));
    }

    /**
     * 根据 query 检索相关候选表。
     * <p>
     * 输入：subjectId、用户 query、可选 topK。
     * 输出：retrievalId/query/totalCandidates/confidence/results。
     * </p>
     */
    public Map<String, Object> recallTables(String subjectId, String query, Integer topK) {
        // A single TABLE query type asks strategies for table candidates only, at subject scope.
        List<RecallQueryType> queryTypes = Collections.singletonList(RecallQueryType.TABLE);
        // topK is resolved here and again inside recall. Resolving twice changes nothing, because
        // a positive value passes through unchanged.
        RecallResult result = recall(RecallContext.subject(query, subjectId, queryTypes, resolveTopK(topK)));
        // The result is cached before shaping, so the retrievalId later gives buildSchemaContext
        // every merged item, including the non-table items that collectTables drops.
        String retrievalId = cacheRecallResult(subjectId, query, queryTypes, result);
        // The semantic model is rebuilt on each call. Here it only maps each item's table id back
        // to its SubjectQueryTable for names, description and column count.
        SubjectQuerySemanticModel model = loadSemanticModel(subjectId);
        Set<String> queryTokens = TokenizerUtil.tokenize(query);
        List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
        // Exact matches are appended before similarity matches, so exact hits lead the results
        // list whatever their scores.
        collectTables(exactItems(result), model, queryTokens, tables);
        collectTables(similarityItems(result), model, queryTokens, tables);
        // 基于全部召回结果计算置信度与候选总数
        List<RecallItem> allResults = result.getItems();
        // Confidence and totalCandidates use all merged items, including those skipped by
        // collectTables because they are not TABLE sources or are missing from the model.
        float confidence = computeConfidence(queryTokens, allResults);
        int totalCandidates = result.getItems().size();
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("retrievalId", retrievalId);
        response.put("query", query);
        response.put("totalCandidates", totalCandidates);
        response.put("confidence", confidence);
        response.put("results", tables);
        return response;
    }

    /**
     * Returns quietly for every type except NUMERIC and TIME, including a null type. Only those
     * two throw, and the message tells the tool caller to express such conditions directly in SQL.
     */
    private void validateRecallFilterValueFieldType(String fieldName, FieldType fieldType) {
        if (fieldType != FieldType.NUMERIC && fieldType != FieldType.TIME) {
            return;
        }
        throw new IllegalArgumentException("Field type " + fieldType.name() + " does not support filter value recall: "
                + fieldName + ". Do not call retrieveFilterValues for NUMERIC or TIME fields; parse numeric/time conditions directly into SQL.");
    }

    /**
     * 在指定候选表范围内检索相关字段。
     * <p>
     * 输入：用户 query、候选表名（subjectId.tableName[.subTableName]）、可选 topK。
     * 输出：retrievalId/query/totalCandidates/confidence/results。
     * </p>
     */
    public Map<String, Object> recallFields(String query, List<String> tables, Integer topK) {
        // An empty list is rejected because the subject, and with it the semantic model, is taken
        // from the first entry.
        if (tables == null || tables.isEmpty()) {
            throw new IllegalArgumentException("tables must not be empty");
        }
        // Only the first name's subjectId is read. Every table in the list is resolved against
        // this one model, so all entries are expected to belong to the same subject.
        TableNameResolver.ParsedTableName firstParsed = TableNameResolver.parse(tables.get(0));
        String subjectId = firstParsed.getSubjectId();
        SubjectQuerySemanticModel model = loadSemanticModel(subjectId);
        // Both dimension and measure fields are requested. In the output, the source's fieldType
        // code, not the query type, decides isMetric.
        List<RecallQueryType> queryTypes = Arrays.asList(RecallQueryType.DIMENSION_FIELD, RecallQueryType.MEASURE_FIELD);
        List<RecallItem> allExact = new ArrayList<RecallItem>();
        List<RecallItem> allVector = new ArrayList<RecallItem>();
        List<RecallItem> allFuzzy = new ArrayList<RecallItem>();
        List<RecallItem> allSimilarity = new ArrayList<RecallItem>();
        Set<String> tableIdFilter = new LinkedHashSet<String>();
        // 每个表各召回一次（table scope），汇总结果
        for (String qualifiedTable : tables) {
            TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(qualifiedTable);
            SubjectQueryTable tableId = TableNameResolver.resolveTable(parsed, model);
            // The composite key joins the table id and sub-table, so two sub-tables of the same
            // table count as separate entries.
            tableIdFilter.add(tableId.getCompositeKey());
            // The bare table id and the sub-table name are passed separately, which matches how
            // RecallContext.table takes them.
            RecallResult tableResult = recall(RecallContext.table(query, subjectId, tableId.getTableId(),
                    parsed.getSubTableName(), queryTypes, resolveTopK(topK)));
            allExact.addAll(exactItems(tableResult));
            allVector.addAll(vectorItems(tableResult));
            allFuzzy.addAll(fuzzyItems(tableResult));
            allSimilarity.addAll(similarityItems(tableResult));
        }
        // 汇总精确与相似结果
        List<RecallItem> mergedItems = new ArrayList<RecallItem>(allExact);
        // Exact items come first, then similarity items, table by table. The combined list is not
        // passed through the merger again, so there is no cross-table dedupe or re-ranking.
        mergedItems.addAll(allSimilarity);
        // Wrapping the combined list lets the same type readers and the cache step be reused as
        // for a single recall.
        RecallResult result = new RecallResult(mergedItems);
        // The cache entry is stored under the first table's subjectId, so buildSchemaContext later
        // builds the model for that subject.
        String retrievalId = cacheRecallResult(subjectId, query, queryTypes, result);
        Set<String> queryTokens = TokenizerUtil.tokenize(query);
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
        // Output follows the combined list: all exact fields first, then all similarity fields.
        // Each is looked up through the model by the item's own table id.
        collectFields(exactItems(result), tableIdFilter, queryTokens, model, fields);
        collectFields(similarityItems(result), tableIdFilter, queryTokens, model, fields);
        // 基于全部召回结果计算置信度与候选总数
        List<RecallItem> allResults = result.getItems();
        float confidence = computeConfidence(queryTokens, allResults);
        int totalCandidates = result.getItems().size();
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("retrievalId", retrievalId);
        response.put("query", query);
        response.put("totalCandidates", totalCandidates);
        response.put("confidence", confidence);
        response.put("results", fields);
        return response;
    }

    /**
     * 批量检索维表字段的候选成员值。
     * <p>
     * 输入：query、tableName（可带 subTableName）、field、topK 列表。
     * 输出：按入参顺序返回每项的过滤值候选；单项失败时返回包含 error 的结构，不影响其余项。
     * 同一主题的语义模型只加载一次。
     * </p>
     */
    public List<Map<String, Object>> recallFilterValuesBatch(List<RecallFilterValuesParam> paramsList) {
        // Null or empty input returns an immutable empty list and loads no models.
        if (paramsList == null || paramsList.isEmpty()) {
            return Collections.emptyList();
        }
        // The list is pre-filled with nulls so each result can be set at its input index. Every
        // index is later filled with either a result map or an error map.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(
                Collections.nCopies(paramsList.size(), (Map<String, Object>) null));
        // Models are cached per subjectId for this batch only. For example, five params over two
        // subjects build two models.
        Map<String, SubjectQuerySemanticModel> modelCache = new HashMap<String, SubjectQuerySemanticModel>();

        for (int i = 0; i < paramsList.size(); i++) {
            RecallFilterValuesParam param = paramsList.get(i);
            // Each param has its own try, so one bad entry becomes an error map in its slot while
            // the remaining params still run.
            try {
                if (param == null) {
                    throw new IllegalArgumentException("param must not be null");
                }
                // The two-argument parse takes subject id and table name separately, unlike the
                // single qualified-name form that recallFields and suggestJoins use.
                TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(param.getSubjectId(), param.getTableName());
                String subjectId = parsed.getSubjectId();

                SubjectQuerySemanticModel model = modelCache.get(subjectId);
                if (model == null) {
                    model = loadSemanticModel(subjectId);
                    modelCache.put(subjectId, model);
                }
                results.set(i, recallFilterValuesInternal(param.getQuery(), parsed, param.getField(),
                        param.getTopK(), model));
            } catch (Exception ex) {
                // The error entry echoes the param's query, table and field with the exception
                // message. It has no retrievalId, totals or results, so converters leave those
                // unset.
                Map<String, Object> errorResult = new LinkedHashMap<String, Object>();
                errorResult.put("query", param == null ? null : param.getQuery());
                errorResult.put("tableName", param == null ? null : param.getTableName());
                errorResult.put("field", param == null ? null : param.getField());
                errorResult.put("error", ex.getMessage());
                results.set(i, errorResult);
            }
        }

        return results;
    }

    /**
     * 单个字段的维表成员召回。
     * <p>
     * 数值和时间字段不支持成员召回，直接抛出异常。
     * </p>
     */
    private Map<String, Object> recallFilterValuesInternal(String query, TableNameResolver.ParsedTableName parsed,
            String fieldName, Integer topK, SubjectQuerySemanticModel model) {
        // The table is resolved first, because the field lookup below is keyed by the table's
        // composite key.
        SubjectQueryTable tableId = TableNameResolver.resolveTable(parsed, model);
        SubjectQueryField field = TableNameResolver.resolveFieldByPropertyName(tableId.getCompositeKey(), fieldName,
                model);
        // Numeric and time fields are rejected before any recall runs, so no retrievalId is cached
        // for them. In the batch this becomes an error map for that slot only.
        validateRecallFilterValueFieldType(fieldName, field.getFieldType());
        String subjectId = parsed.getSubjectId();
        List<RecallQueryType> queryTypes = Collections.singletonList(RecallQueryType.DIMENSION_MEMBER);
        // Field scope limits member recall to this one field of the table, and DIMENSION_MEMBER
        // limits the item type.
        RecallResult result = recall(RecallContext.field(query, subjectId, tableId.getTableId(),
                parsed.getSubTableName(), fieldName, queryTypes, resolveTopK(topK)));
        String retrievalId = cacheRecallResult(subjectId, query, queryTypes, result);
        Set<String> queryTokens = TokenizerUtil.tokenize(query);
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        // collectFilterValues keeps every item that has a source, so the query-type restriction
        // applied by the strategies decides which values appear.
        collectFilterValues(exactItems(result), queryTokens, model, values);
        collectFilterValues(similarityItems(result), queryTokens, model, values);
        List<RecallItem> allResults = result.getItems();
        float confidence = computeConfidence(queryTokens, allResults);
        int totalCandidates = result.getItems().size();
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("retrievalId", retrievalId);
        // tableName is the parsed table name without the subject prefix or the sub-table.
        response.put("tableName", parsed.getTableName());
        response.put("field", fieldName);
        response.put("query", query);
        response.put("totalCandidates", totalCandidates);
        response.put("confidence", confidence);
        response.put("results", values);
        return response;
    }

    /**
     * 识别多表之间可用的 join 条件。
     * <p>
     * 输入：至少两张 qualifiedTableName。
     * 输出：tables、joins（按最短路径去重后的关联边）以及路径中经过的桥接表 bridgeTables。
     * </p>
     *
     */
    public Map<String, Object> suggestJoins(List<String> tables) {
        // Fewer than two tables would leave no pair to connect, so the call is rejected up front.
        if (tables == null || tables.size() < 2) {
            throw new IllegalArgumentException("At least 2 tables required for suggestJoins");
        }

        // Resolve each table name → (subjectId, parsedTable)
        TableNameResolver.ParsedTableName firstParsed = TableNameResolver.parse(tables.get(0));
        // All tables are resolved in the first table's subject, and one model serves the whole
        // request.
        String subjectId = firstParsed.getSubjectId();
        SubjectQuerySemanticModel model = loadSemanticModel(subjectId);

        // Resolve to physical table names
        List<String> tableNames = new ArrayList<String>();
        for (String qualifiedTable : tables) {
            TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(qualifiedTable);
            // Each requested name is reduced to its physical table name, because the join graph's
            // nodes and edges use table names, not ids.
            String tableId = TableNameResolver.resolveTableId(parsed, model);
            SubjectQueryTable sqt = model.getTablesById().get(tableId);
            tableNames.add(sqt.getTableName());
        }

        // Build JoinGraph
        RelationAdapter.EntityMetaMaps metaMaps = RelationAdapter.buildEntityMeta(model);

        // Collect all relations from entity XML
        List<Relation> allRelations = new ArrayList<Relation>();
        // Relations are taken from every table in the subject, not just the requested ones, so a
        // shortest path may pass through tables the caller did not name.
        for (SubjectQueryTable table : model.getTablesById().values()) {
            SourceTableBox box = table.getSourceTableBox();
            if (box != null && box.getRelations() != null) {
                allRelations.addAll(box.getRelations());
            }
        }

        // Entity and property maps built from the model let RelationAdapter turn entity-level
        // relations into column-level DSMetaRelation edges for the graph.
        JoinGraph graph = new JoinGraph();
        for (int i = 0; i < allRelations.size(); i++) {
            // The loop index is passed along with each relation. Relations that convert to null or
            // are marked invalid are skipped without notice.
            DSMetaRelation dsRelation = RelationAdapter.convert(
                    allRelations.get(i), metaMaps.getEntityMap(), metaMaps.getPropertyMap(), i);
            if (dsRelation != null && !dsRelation.isInvalid()) {
                graph.addEdge(new JoinEdge(dsRelation));
            }
        }

        // For each table pair, find shortest path
        Set<String> requestedSet = new LinkedHashSet<String>(tableNames);
        List<Map<String, Object>> joins = new ArrayList<Map<String, Object>>();
        Set<String> seenEdges = new LinkedHashSet<String>();
        Set<String> bridgeTables = new LinkedHashSet<String>();

        // Every unordered pair is searched, so n tables cost n(n-1)/2 shortest-path searches. For
        // example, four tables give six searches.
        for (int i = 0; i < tableNames.size(); i++) {
            for (int j = i + 1; j < tableNames.size(); j++) {
                List<JoinEdge> path = graph.findShortestPath(tableNames.get(i), tableNames.get(j));
                // Pairs with no path are skipped without any marker. A caller has to compare the
                // joins with the requested tables to see which ones stay unconnected.
                if (path == null || path.isEmpty()) {
                    continue;
                }
                for (JoinEdge edge : path) {
                    // The key combines both table names and both columns, so an edge shared by
                    // several pair paths is listed once. For example, A–B reached through both
                    // (A,C) and (A,D) appears a single time.
                    String edgeKey = edge.getLeftTable() + "|" + edge.getRightTable()
                            + "|" + edge.getLeftColumn().getColumn()
                            + "|" + edge.getRightColumn().getColumn();
                    // Set.add returns false for a repeated key, which both tests for and records
                    // the edge in one step.
                    if (seenEdges.add(edgeKey)) {
                        Map<String, Object> joinInfo = new LinkedHashMap<String, Object>();
                        joinInfo.put("leftTable", edge.getLeftTable());
                        joinInfo.put("rightTable", edge.getRightTable());
                        joinInfo.put("leftColumn", edge.getLeftColumn().getColumn());
                        joinInfo.put("rightColumn", edge.getRightColumn().getColumn());
                        joinInfo.put("joinType", String.valueOf(edge.getJoinType()));
                        joinInfo.put("relationType", String.valueOf(edge.getRelationType()));
                        joins.add(joinInfo);
                    }
                    // Bridge tables are path nodes not in the original request
                    if (!requestedSet.contains(edge.getLeftTable())) {
                        // Bridge detection compares physical table names, so a requested table
                        // never counts as a bridge even if several paths pass through it.
                        bridgeTables.add(edge.getLeftTable());
                    }
                    if (!requestedSet.contains(edge.getRightTable())) {
                        bridgeTables.add(edge.getRightTable());
                    }
                }
            }
        }

        Map<String, Object> response = new LinkedHashMap<String, Object>();
        // tables echoes the caller's qualified names, while joins and bridgeTables use the
        // resolved physical names.
        response.put("tables", tables);
        response.put("joins", joins);
        response.put("bridgeTables", new ArrayList<String>(bridgeTables));
        return response;
    }

    /**
     * 加载表级元数据上下文的公共步骤。
     *
     * <p>
     * 以第一个 qualifiedTableName 的 subjectId 作为全部表的主题，
     * 依次完成：解析表名、匹配表配置、批量加载实体 XML、字段配置和字段同义词。
     * 结果写入传入的各个容器，返回使用的 subjectId。
     * </p>
     *
     */
    private String loadTableMetadataContext(List<String> qualifiedTableNames,
                                              List<TableNameResolver.ParsedTableName> parsedNames,
                                              List<Map<String, String>> matchedConfigs,
                                              Map<String, SourceTableBox> entityXmlMap,
                                              Map<String, Map<String, Map<String, String>>> fieldConfigsGrouped,
                                              Map<String, List<String>> synonymsMap) {
        // 从第一个表名提取 subjectId作为基准
        String subjectId = TableNameResolver.parse(qualifiedTableNames.get(0)).getSubjectId();

        // All table configs of the subject are loaded in one query and matched in memory, instead
        // of one query per name.
        List<Map<String, String>> allTableConfigs = metadataDao.queryAllTableConfigs(subjectId);

        // 匹配表配置并收集 tableId
        Set<String> uniqueTableIds = new LinkedHashSet<String>();
        // parsedNames and matchedConfigs are appended in input order, so index i in both lines up
        // with qualifiedTableNames[i]. A null config marks a name that did not match.
        for (String name : qualifiedTableNames) {
            TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(name);
            parsedNames.add(parsed);
            // Matching uses only the table and sub-table names. Each name is matched within the
            // first name's subject, whatever subject prefix it carries.
            Map<String, String> config = metadataDao.matchTableConfig(allTableConfigs, parsed.getTableName(), parsed.getSubTableName());
            matchedConfigs.add(config);
            if (config != null) {
                // Repeated tables collapse in the LinkedHashSet, so each entity XML and
                // field-config group is loaded once even when a table is named several times.
                uniqueTableIds.add(config.get("tableId"));
            }
        }

        // 实体 XML
        Map<String, byte[]> rawXmlMap = metadataDao.loadEntityXmlContentBatch(new ArrayList<String>(uniqueTableIds));
        // Parsed boxes are keyed by tableId. A table with no XML row gets no entry, and callers
        // then treat its entity as null.
        for (Map.Entry<String, byte[]> entry : rawXmlMap.entrySet()) {
            entityXmlMap.put(entry.getKey(), metadataDao.parseEntityXml(entry.getKey(), entry.getValue()));
        }

        // 字段配置
        fieldConfigsGrouped.putAll(metadataDao.queryFieldConfigsBatchGrouped(subjectId, new ArrayList<String>(uniqueTableIds)));

        // 字段同义词
        List<String> allFids = new ArrayList<String>();
        // Synonyms are fetched for every field config, enabled or not, in a single batch keyed by
        // fid.
        for (Map<String, Map<String, String>> group : fieldConfigsGrouped.values()) {
            for (Map<String, String> fc : group.values()) {
                allFids.add(fc.get("fid"));
            }
        }
        synonymsMap.putAll(metadataDao.queryFieldSynonymsBatch(allFids));

        // The containers passed in carry the real output. The return value only reports which
        // subject was used, for use in error messages.
        return subjectId;
    }

    /**
     * 批量获取表结构详情。
     * <p>
     * 返回每张表的 tableId、tableName、description、rowCount 与 columns；
     * 未匹配到配置的表返回包含 error 的结构。
     * </p>
     *
     */
    public List<Map<String, Object>> getTableMetadataBatch(List<String> qualifiedTableNames) {
        // Empty input returns an immutable empty list without touching the database.
        if (qualifiedTableNames == null || qualifiedTableNames.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        List<TableNameResolver.ParsedTableName> parsedNames = new ArrayList<TableNameResolver.ParsedTableName>();
        List<Map<String, String>> matchedConfigs = new ArrayList<Map<String, String>>();
        Map<String, SourceTableBox> entityXmlMap = new LinkedHashMap<String, SourceTableBox>();
        Map<String, Map<String, Map<String, String>>> fieldConfigsGrouped = new LinkedHashMap<String, Map<String, Map<String, String>>>();
        Map<String, List<String>> synonymsMap = new java.util.HashMap<String, List<String>>();
        // 公共步骤：解析 → 匹配表配置 → 批量加载实体/字段
        String subjectId = loadTableMetadataContext(qualifiedTableNames, parsedNames, matchedConfigs, entityXmlMap, fieldConfigsGrouped, synonymsMap);

        // Output keeps input order: one entry per requested name, either table metadata or an
        // error entry.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(qualifiedTableNames.size());
        for (int i = 0; i < qualifiedTableNames.size(); i++) {
            Map<String, String> tc = matchedConfigs.get(i);
            // An unmatched table keeps its slot with an error entry, so the output still lines up
            // with the input list.
            if (tc == null) {
                Map<String, Object> err = new LinkedHashMap<String, Object>();
                err.put("tableName", qualifiedTableNames.get(i));
                err.put("error", "Table not found in subject " + subjectId);
                results.add(err);
                continue;
            }

            String tableId = tc.get("tableId");
            String resourceName = tc.get("tableName");
            String subTableName = parsedNames.get(i).getSubTableName();

            // 实体 XML — 按 subTableName 解析实体
            SourceTableBox box = entityXmlMap.get(tableId);
            // resolveEntity picks the entity for the sub-table. With no XML the entity is null,
            // the description is null and columns stay empty.
            AbstractEntity entity = box != null ? metadataDao.resolveEntity(box, subTableName) : null;
            // With a sub-table, only that exact config group applies. Without one, all groups
            // under the table id are merged.
            Map<String, Map<String, String>> fieldConfigs = resolveFieldConfigsForTable(
                    fieldConfigsGrouped, tableId, subTableName);

            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("tableId", tableId);
            response.put("tableName", resourceName);
            response.put("description", entity != null ? entity.getAlias() : null);

            // 行数：COUNT(*) 查询（带缓存），失败时返回 -1
            try {
                // A cached count may be up to three hours old. A failure is logged and reported as
                // -1, so one table cannot fail the whole batch.
                long startMs = System.currentTimeMillis();
                long rowCount = queryRowCountByTableId(subjectId, tableId, subTableName);
                response.put("rowCount", rowCount);
                LogUtil.info("getTableMetadata rowCount for " + qualifiedTableNames.get(i) + " = " + rowCount
                        + ", cost=" + (System.currentTimeMillis() - startMs) + "ms");
            } catch (Exception e) {
                LogUtil.warn("getTableMetadata: failed to get row count for " + qualifiedTableNames.get(i) + ": " + e.getMessage());
                response.put("rowCount", -1L);
            }

            List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();

            // Columns follow the entity's property order. A property without a field config gets
            // null isMetric and bizSemantic and an empty alias list.
            if (entity != null && entity.getProperties() != null) {
                for (Property prop : entity.getProperties()) {
                    Map<String, Object> col = new LinkedHashMap<String, Object>();
                    col.put("fieldName", prop.getName());
                    col.put("name", prop.getAlias());
                    col.put("dataType", prop.getDataType() == null ? null : prop.getDataType().name());

                    Map<String, String> fc = fieldConfigs.get(prop.getName());
                    if (fc != null) {
                        // isMetric is true only when ffieldtype is exactly "1", the same test used
                        // by the other metadata methods.
                        col.put("isMetric", FIELD_TYPE_NUMERIC.equals(fc.get("ffieldtype")));
                        // 同义词，去除属性名自身
                        List<String> aliases = new ArrayList<String>(synonymsMap.getOrDefault(fc.get("fid"), Collections.<String>emptyList()));
                        // The list was copied first, so the shared synonym map is left unchanged.
                        // remove(Object) drops only the first equal entry; for example, [amt,
                        // amount, amt] for property amt becomes [amount, amt].
                        aliases.remove(prop.getName());
                        col.put("aliases", aliases);
                        col.put("bizSemantic", fc.get("fbizsemantic"));
                    } else {
                        col.put("isMetric", null);
                        col.put("aliases", new ArrayList<String>());
                        col.put("bizSemantic", null);
                    }
                    columns.add(col);
                }
            }

            response.put("columns", columns);
            results.add(response);
        }
        return results;
    }

    /**
     * 批量获取字段的补充信息。
     * <p>
     * 返回字段的指标属性、是否默认时间字段、别名、关联字段、业务语义与字段类型。
     * </p>
     *
     */
    public List<Map<String, Object>> getFieldMetadataBatch(List<GetFieldMetadataParam> params) {
        // Empty input returns an immutable empty list.
        if (params == null || params.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        // Each param's table name feeds the shared loading step. A table named by several params
        // is loaded once, because that step collects ids in a set.
        List<String> qualifiedTableNames = new ArrayList<String>(params.size());
        for (GetFieldMetadataParam param : params) {
            qualifiedTableNames.add(param.getTableName());
        }

        List<TableNameResolver.ParsedTableName> parsedNames = new ArrayList<TableNameResolver.ParsedTableName>();
        List<Map<String, String>> matchedConfigs = new ArrayList<Map<String, String>>();
        Map<String, SourceTableBox> entityXmlMap = new LinkedHashMap<String, SourceTableBox>();
        Map<String, Map<String, Map<String, String>>> fieldConfigsGrouped = new LinkedHashMap<String, Map<String, Map<String, String>>>();
        Map<String, List<String>> synonymsMap = new java.util.HashMap<String, List<String>>();
        // 公共步骤：解析 → 匹配表配置 → 批量加载实体/字段
        String subjectId = loadTableMetadataContext(qualifiedTableNames, parsedNames, matchedConfigs, entityXmlMap, fieldConfigsGrouped, synonymsMap);

        // Relations are cached per table and sub-table for this call, so several fields of one
        // table cost a single relation query.
        Map<String, Map<String, List<String>>> relationsCache = new java.util.HashMap<String, Map<String, List<String>>>();

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(qualifiedTableNames.size());
        for (int i = 0; i < qualifiedTableNames.size(); i++) {
            Map<String, String> tc = matchedConfigs.get(i);
            String fieldName = params.get(i).getFieldName();

            // A table that did not match keeps its slot with an error entry naming both the table
            // and the field.
            if (tc == null) {
                Map<String, Object> err = new LinkedHashMap<String, Object>();
                err.put("tableName", qualifiedTableNames.get(i));
                err.put("fieldName", fieldName);
                err.put("error", "Table not found in subject " + subjectId);
                results.add(err);
                continue;
            }

            String tableId = tc.get("tableId");
            String defaultTimeField = tc.get("defaultTimeField");
            String subTableName = parsedNames.get(i).getSubTableName();
            Map<String, Map<String, String>> fieldConfigs = resolveFieldConfigsForTable(
                    fieldConfigsGrouped, tableId, subTableName);
            // The field is looked up by property name in the config map resolved for the table and
            // sub-table.
            Map<String, String> fc = fieldConfigs.get(fieldName);

            // A missing field config yields an error entry rather than partial data, so the output
            // keeps one entry per param.
            if (fc == null) {
                Map<String, Object> err = new LinkedHashMap<String, Object>();
                err.put("tableName", qualifiedTableNames.get(i));
                err.put("fieldName", fieldName);
                err.put("error", "Field not found: " + fieldName + " in table " + tableId);
                results.add(err);
                continue;
            }

            Map<String, Object> response = new LinkedHashMap<String, Object>();

            // 表信息
            response.put("tableId", tableId);
            response.put("fieldName", fieldName);

            // 字段基础属性
            String ffieldtype = fc.get("ffieldtype");
            // name starts as the field name and is replaced by the entity property's alias below
            // if the property is found.
            response.put("name", fieldName); // flat，无嵌套 field 层
            response.put("isMetric", FIELD_TYPE_NUMERIC.equals(ffieldtype));
            // isDefaultTime compares with the table config's defaultTimeField. A null default
            // gives false.
            response.put("isDefaultTime", fieldName.equals(defaultTimeField));

            // 同义词，去除属性名自身
            List<String> aliases = new ArrayList<String>(synonymsMap.getOrDefault(fc.get("fid"), Collections.<String>emptyList()));
            aliases.remove(fieldName);
            response.put("aliases", aliases);
            // 关联字段（表级缓存）
            String relCacheKey = tableId + "|" + (subTableName != null ? subTableName : "");
            // The key appends an empty suffix for a missing sub-table. For example, t1| is the
            // main table and t1|detail a sub-table, so their relations are cached apart.
            Map<String, List<String>> relationsMap = relationsCache.get(relCacheKey);
            if (relationsMap == null) {
                relationsMap = metadataDao.queryFieldRelations(subjectId, tableId, subTableName);
                relationsCache.put(relCacheKey, relationsMap);
            }
            response.put("relatedFieldIds", relationsMap.getOrDefault(fieldName, Collections.<String>emptyList()));
            response.put("bizSemantic", fc.get("fbizsemantic"));

            // 从实体 XML 获取 name + fieldType — 按 subTableName 解析实体
            SourceTableBox box = entityXmlMap.get(tableId);
            AbstractEntity entity = box != null ? metadataDao.resolveEntity(box, subTableName) : null;
            if (entity != null && entity.getProperties() != null) {
                for (Property prop : entity.getProperties()) {
                    // Properties match by exact name, and the first match wins.
                    if (prop.getName().equals(fieldName)) {
                        // 字段别名
                        response.put("name", prop.getAlias());
                        // 字段类型
                        String fieldType = prop.getDataType() == null ? null : prop.getDataType().name();
                        response.put("fieldType", fieldType);
                        break;
                    }
                }
            }
            // fieldType is always present in the output: null when the entity or the property was
            // not found.
            if (!response.containsKey("fieldType")) {
                response.put("fieldType", null);
            }
            // sampleValues 固定返回空列表；字段取值请使用 retrieveFilterValues
            response.put("sampleValues", Collections.<String>emptyList());

            results.add(response);
        }
        return results;
    }

    /**
     * 构建最小化模型上下文。
     * <p>
     * 读取 retrievalId 对应的缓存召回结果，结合该主题的语义模型，
     * 由 {@link SchemaContextBuilder} 构建上下文。
     * </p>
     *
     */
    public Map<String, Object> buildSchemaContext(String retrievalId) {
        // Throws IllegalArgumentException when the id was never cached, has expired, or its cache
        // write failed during recall.
        Map<String, Object> cachedContext = loadCachedResult(retrievalId);
        // The subject comes from the cached entry, so the schema is built for the subject that was
        // recalled.
        String subjectId = (String) cachedContext.get("subjectId");
        SubjectQuerySemanticModel model = loadSemanticModel(subjectId);
        SchemaContextBuilder builder = new SchemaContextBuilder(model);

        // The builder gets the id, the whole cached entry and the subject, and picks from the
        // model what the cached items refer to.
        return builder.build(retrievalId, cachedContext, subjectId);
    }

    /**
     * 获取召回链路解释信息。
     * <p>
     * 返回 retrievalId 对应的缓存内容（subjectId、query、queryTypes、召回条目等），供调试和结果解释使用。
     * </p>
     *
     */
    public Map<String, Object> explainRetrievalResult(String retrievalId) {
        // Returns the decoded cache map as written by cacheRecallResult: subjectId, query,
        // queryTypes, items and timestamp.
        return loadCachedResult(retrievalId);
    }

    // ========================================================================
    // API 对外方法
    // ========================================================================

    /**
     * 获取主题下的数据表列表（API 类型安全入口）。
     * <p>
     * 返回 {@link DatasetInfoDTO}，包含主题名、描述和完整的表字段元数据。
     * </p>
     *
     */
    @Override
    public DatasetInfoDTO getDatasetInfo(GetDatasetInfoParam param) {
        // Permission is checked before any metadata is read. An unauthorized user gets a
        // RuntimeException and no data.
        checkSubjectPermissionIfNeeded(param.getSubjectId());
        // Passing the param's paths lets getAllDatasetInfo attach data profiles only when at least
        // one path list is non-empty.
        Map<String, Object> raw = getAllDatasetInfo(param.getSubjectId(), param.getTablePaths(), param.getFieldPaths());
        return convertToDatasetInfoDTO(raw);
    }

    /** 将 Map 返回结构转换为 {@link DatasetInfoDTO}。 */
    @SuppressWarnings("unchecked")
    private DatasetInfoDTO convertToDatasetInfoDTO(Map<String, Object> raw) {
        // The keys read here must match those written by getAllDatasetInfo. A renamed key there
        // would reach this point as a null without any error.
        List<Map<String, Object>> rawTables = (List<Map<String, Object>>) raw.get("data");
        DatasetInfoDTO dto = new DatasetInfoDTO();
        dto.setSubjectName(raw.get("subjectName") != null ? raw.get("subjectName").toString() : null);
        dto.setSubjectDescription(raw.get("subjectDescription") != null ? raw.get("subjectDescription").toString() : null);
        Object tc = raw.get("tableCount");
        // tableCount is copied only when it is a Number. Otherwise it is set from the converted
        // table count at the end.
        if (tc instanceof Number) {
            dto.setTableCount(((Number) tc).intValue());
        }
        // With no tables, an empty list is set and the early return keeps whatever tableCount was
        // copied above.
        if (rawTables == null || rawTables.isEmpty()) {
            dto.setTables(Collections.<TableInfoDTO>emptyList());
            return dto;
        }
        List<TableInfoDTO> tables = new ArrayList<TableInfoDTO>(rawTables.size());
        for (Map<String, Object> rawTable : rawTables) {
            TableInfoDTO tableInfo = new TableInfoDTO();
            tableInfo.setTableName(rawTable.get("tableName") != null ? rawTable.get("tableName").toString() : null);
            // Values that are absent or not a Map leave the DTO field unset rather than failing
            // the conversion.
            if (rawTable.get("dataProfile") instanceof Map) {
                tableInfo.setDataProfile((Map<String, Object>) rawTable.get("dataProfile"));
            }
            List<Map<String, Object>> rawFields = (List<Map<String, Object>>) rawTable.get("fields");
            if (rawFields != null) {
                List<FieldInfoDTO> fields = new ArrayList<FieldInfoDTO>(rawFields.size());
                for (Map<String, Object> rf : rawFields) {
                    FieldInfoDTO f = new FieldInfoDTO();
                    f.setFieldName(rf.get("fieldName") != null ? rf.get("fieldName").toString() : null);
                    f.setName(rf.get("name") != null ? rf.get("name").toString() : null);
                    f.setType(rf.get("type") != null ? rf.get("type").toString() : null);
                    f.setDescription(rf.get("description") != null ? rf.get("description").toString() : null);
                    f.setFieldRole(rf.get("fieldRole") != null ? rf.get("fieldRole").toString() : null);
                    f.setFormula(rf.get("formula") != null ? rf.get("formula").toString() : null);
                    f.setBizDesc(rf.get("bizDesc") != null ? rf.get("bizDesc").toString() : null);
                    f.setFieldType(rf.get("fieldType") != null ? rf.get("fieldType").toString() : null);
                    Object relatedFieldIdsObj = rf.get("relatedFieldIds");
                    // The instanceof checks keep the unchecked casts from failing on values of
                    // another shape. List elements themselves are not checked.
                    if (relatedFieldIdsObj instanceof List) {
                        f.setRelatedFieldIds((List<String>) relatedFieldIdsObj);
                    }
                    Object aliasObj = rf.get("alias");
                    if (aliasObj instanceof List) {
                        f.setAlias((List<String>) aliasObj);
                    }
                    Object sampleObj = rf.get("sampleValue");
                    if (sampleObj instanceof List) {
                        f.setSampleValue((List<String>) sampleObj);
                    }
                    Object dcObj = rf.get("distinctCount");
                    if (dcObj instanceof Number) {
                        f.setDistinctCount(((Number) dcObj).longValue());
                    }
                    if (rf.get("dataProfile") instanceof Map) {
                        f.setDataProfile((Map<String, Object>) rf.get("dataProfile"));
                    }
                    fields.add(f);
                }
                tableInfo.setFields(fields);
            }
            tables.add(tableInfo);
        }
        dto.setTables(tables);
        // Reached only when tableCount was missing or not a Number. The count of converted tables
        // takes its place.
        if (!(tc instanceof Number)) {
            dto.setTableCount(tables.size());
        }
        return dto;
    }

    /**
     * 批量召回字段过滤值（API 类型安全入口）。
     * <p>
     * 返回 {@link FilterValuesResultDTO} 列表，按入参顺序一一对应。
     * </p>
     */
    @Override
    public List<FilterValuesResultDTO> recallFilterValues(List<RecallFilterValuesParam> paramsList) {
        // Permission is checked up front, once per distinct subject, before any recall. A denied
        // subject throws and aborts the whole batch, rather than producing an error entry for one
        // item.
        if (paramsList != null && !paramsList.isEmpty()) {
            // 对批量参数涉及的每个主题 ID 进行鉴权
            Set<String> subjectIds = new LinkedHashSet<String>();
            for (RecallFilterValuesParam p : paramsList) {
                if (p == null) {
                    continue;
                }
                String sid;
                try {
                    // Params whose names cannot be parsed are skipped here. The batch parses them
                    // again and reports the error in their own slot.
                    sid = TableNameResolver.parse(p.getSubjectId(), p.getTableName()).getSubjectId();
                } catch (RuntimeException ex) {
                    // 解析失败的参数在批量处理中单独返回 error
                    continue;
                }
                subjectIds.add(sid);
            }
            // Deduplicated subject ids mean each subject's permission is checked once, even when
            // many params share it.
            for (String sid : subjectIds) {
                checkSubjectPermissionIfNeeded(sid);
            }
        }
        List<Map<String, Object>> rawResults = recallFilterValuesBatch(paramsList);
        List<FilterValuesResultDTO> dtoList = new ArrayList<FilterValuesResultDTO>(rawResults.size());
        for (Map<String, Object> raw : rawResults) {
            // The batch fills every slot, so this branch only passes through a null raw entry.
            // Either way the output keeps input order.
            if (raw == null) {
                dtoList.add(null);
                continue;
            }
            dtoList.add(convertToFilterValuesResultDTO(raw));
        }
        return dtoList;
    }

    /** 将 Map 转换为 {@link FilterValuesResultDTO}。 */
    @SuppressWarnings("unchecked")
    private FilterValuesResultDTO convertToFilterValuesResultDTO(Map<String, Object> raw) {
        FilterValuesResultDTO dto = new FilterValuesResultDTO();
        // Error entries convert here too: retrievalId, totals and results stay unset, and error
        // holds the message.
        dto.setRetrievalId(raw.get("retrievalId") != null ? raw.get("retrievalId").toString() : null);
        dto.setTableName(raw.get("tableName") != null ? raw.get("tableName").toString() : null);
        dto.setField(raw.get("field") != null ? raw.get("field").toString() : null);
        dto.setQuery(raw.get("query") != null ? raw.get("query").toString() : null);
        dto.setError(raw.get("error") != null ? raw.get("error").toString() : null);
        // Numeric values are read through Number, so the map may hold Integer, Long or Float
        // without breaking the conversion.
        if (raw.get("totalCandidates") instanceof Number) {
            dto.setTotalCandidates(((Number) raw.get("totalCandidates")).intValue());
        }
        if (raw.get("confidence") instanceof Number) {
            dto.setConfidence(((Number) raw.get("confidence")).doubleValue());
        }
        // results is absent in error entries, which leaves the DTO's results unset rather than
        // empty.
        List<Map<String, Object>> rawItems = (List<Map<String, Object>>) raw.get("results");
        if (rawItems != null) {
            List<FilterValueItemDTO> items = new ArrayList<FilterValueItemDTO>(rawItems.size());
            for (Map<String, Object> r : rawItems) {
                FilterValueItemDTO item = new FilterValueItemDTO();
                item.setValue(r.get("value") != null ? r.get("value").toString() : null);
                item.setFieldName(r.get("fieldName") != null ? r.get("fieldName").toString() : null);
                item.setName(r.get("name") != null ? r.get("name").toString() : null);
                if (r.get("score") instanceof Number) {
                    item.setScore(((Number) r.get("score")).floatValue());
                }
                item.setReason(r.get("reason") != null ? r.get("reason").toString() : null);
                items.add(item);
            }
            dto.setResults(items);
        }
        return dto;
    }

    /**
     * 执行 SQL 查询（API 类型安全入口）。
     * <p>绕过 semantic model，直接通过 {@link DirectSqlDataTableEngineExecutor} 执行 SQL。</p>
     */
    @Override
    public SqlExecuteResultDTO sqlExecute(SqlExecuteParam param) {
        // The permission check sits outside the try, so a denial surfaces as its own
        // RuntimeException rather than being wrapped as an sqlExecute failure.
        checkSubjectPermissionIfNeeded(param.getSubjectId());
        try {
            DirectSqlQueryResultDTO raw = DirectSqlDataTableEngineExecutor.query(dbExecutor, param.getSubjectId(), param.getSql());
            // Temporal values in the rows are converted to dates in place before the DTO is built
            // from the same object.
            DirectSqlDataTableEngineExecutor.convertTemporalToDate(raw);
            return new SqlExecuteResultDTO(raw.getRowCount(), raw.getRows());
        } catch (Exception e) {
            // Any query or conversion failure is rethrown with the subject id, keeping the
            // original exception as the cause.
            throw new RuntimeException("sqlExecute failed for subjectId=" + param.getSubjectId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * 校验当前用户的主题权限，无权限时抛出异常。
     * <p>dbExecutor 为 null 时跳过（单测场景）。</p>
     */
    private void checkSubjectPermissionIfNeeded(String subjectId) {
        // A null executor means no permission check at all. The executor-less constructors produce
        // exactly that state.
        if (this.dbExecutor == null) {
            return;
        }
        // A new checker is created per call over the instance's executor, so no permission result
        // is kept between calls.
        SubjectPermissionCheckDomain checker = new SubjectPermissionCheckDomain(this.dbExecutor);
        // With no current user context, a null userId is passed and hasPermission decides the
        // outcome.
        String userId = UserContext.getCurrent() != null
                ? UserContext.getCurrent().getUserId()
                : null;
        // Any denial throws a RuntimeException carrying the subject id, which stops the calling
        // API method before it reads data.
        if (!checker.hasPermission(userId, subjectId)) {
            throw new RuntimeException("当前用户无权操作该主题: subjectId=" + subjectId);
        }
    }

    // ========================================================================
    // Map 返回值方法
    // ========================================================================

    /**
     * 获取主题下已启用表的名称列表。
     * <p>
     * 返回 tableCount 与 data（tableName 为表名，带子表时为「表名.子表名」）。
     * </p>
     *
     */
    public Map<String, Object> getDatasetInfoAsMap(String subjectId) {
        try {
            // Only enabled tables are listed, each under its display name.
            List<Map<String, String>> rows = metadataDao.queryEnabledTables(subjectId);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, String> row : rows) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                String resourceName = row.get("tableName");
                String subTableName = row.get("fsubtablename");
                // Sub-tables are shown as table.subTable. For example, orders with sub-table items
                // gives orders.items, while a blank sub-table shows just orders.
                String displayName = StringUtils.isBlank(subTableName) ? resourceName : resourceName + "." + subTableName;
                item.put("tableName", displayName);
                data.add(item);
            }
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("tableCount", data.size());
            response.put("data", data);
            return response;
        } catch (Exception e) {
            // Any failure, including one inside the DAO, is wrapped with the subject id so callers
            // see which subject failed.
            throw new RuntimeException("getDatasetInfo failed for subjectId=" + subjectId, e);
        }
    }

    /**
     * 获取主题下所有表的完整字段信息。
     * <p>
     * 返回结构：subjectName/subjectDescription/tableCount/data{tableName, fields[{fieldName, name, type, description, alias, fieldRole, relatedFieldIds, formula, bizDesc, fieldType, distinctCount, sampleValue}]}
     * <ul>
     *   <li>只返回已启用（fenabled=1）的字段，另附仅存在于计算字段配置中的字段</li>
     *   <li>fieldType: 原始字段为 raw，计算字段为 virtual</li>
     *   <li>原始字段取 3 个去重样例值，计算字段不取样例值</li>
     *   <li>非数值原始字段附带 distinctCount，查询失败时为 -1</li>
     * </ul>
     * </p>
     *
     */
    public Map<String, Object> getAllDatasetInfo(String subjectId) {
        // Delegates with null paths, so no data profile index is loaded and no dataProfile keys
        // appear.
        return getAllDatasetInfo(subjectId, null, null);
    }

    /**
     * 获取主题下所有表的完整字段信息，可按 tablePaths / fieldPaths 附带数据画像。
     */
    public Map<String, Object> getAllDatasetInfo(String subjectId, List<String> tablePaths, List<String> fieldPaths) {
        try {
            long startTime = System.currentTimeMillis();
            Map<String, String> subjectInfo = metadataDao.querySubjectInfo(subjectId);
            List<Map<String, String>> enabledTables = metadataDao.queryEnabledTables(subjectId);
            // An empty subject returns early with tableCount 0, skipping all config, XML and
            // profile loading.
            if (enabledTables.isEmpty()) {
                Map<String, Object> response = new LinkedHashMap<String, Object>();
                response.put("tableCount", 0);
                response.put("subjectName", subjectInfo.get("subjectName"));
                response.put("subjectDescription", subjectInfo.get("subjectDescription"));
                response.put("data", new ArrayList<Map<String, Object>>());
                return response;
            }

            List<Map<String, String>> allTableConfigs = metadataDao.queryAllTableConfigs(subjectId);

            // Profiles are needed if either path list has entries. The index is then loaded once
            // for the whole subject and shared by every table.
            boolean needProfile = (tablePaths != null && !tablePaths.isEmpty())
                    || (fieldPaths != null && !fieldPaths.isEmpty());
            DataProfileIndex profileIndex = needProfile
                    ? DataProfileDomain.loadProfileIndex(dbExecutor, subjectId)
                    : null;

            List<Map<String, String>> matchedConfigs = new ArrayList<Map<String, String>>();
            Set<String> uniqueTableIds = new LinkedHashSet<String>();
            // matchedConfigs is kept parallel to enabledTables by index. Tables without a matching
            // config are skipped when the output is built.
            for (Map<String, String> enabledTable : enabledTables) {
                String resourceName = enabledTable.get("tableName");
                String subTableName = enabledTable.get("fsubtablename");
                Map<String, String> config = metadataDao.matchTableConfig(allTableConfigs, resourceName, subTableName);
                matchedConfigs.add(config);
                if (config != null) {
                    uniqueTableIds.add(config.get("tableId"));
                }
            }

            // 构建 tableId → resourceType 映射
            Map<String, String> tableResourceTypeMap = new HashMap<String, String>();
            // The table id to resourceType map decides which XML parser each entity needs. If
            // several configs share a tableId, the last one wins.
            for (Map<String, String> mc : matchedConfigs) {
                if (mc != null) {
                    tableResourceTypeMap.put(mc.get("tableId"), mc.get("resourceType"));
                }
            }

            Map<String, byte[]> rawXmlMap = metadataDao.loadEntityXmlContentBatch(new ArrayList<String>(uniqueTableIds));
            Map<String, SourceTableBox> sourceTableBoxMap = new LinkedHashMap<String, SourceTableBox>();
            Map<String, AnalysisTableBox> analysisTableBoxMap = new LinkedHashMap<String, AnalysisTableBox>();
            for (Map.Entry<String, byte[]> entry : rawXmlMap.entrySet()) {
                String tid = entry.getKey();
                String resType = tableResourceTypeMap.get(tid);
                // Data-analysis resources are parsed as AnalysisTableBox. Every other type,
                // including a missing one, is parsed as a SourceTableBox.
                if (ResourceType.DATA_ANALYSIS.getCode().equals(resType)) {
                    analysisTableBoxMap.put(tid, parseAnalysisEntityXml(tid, entry.getValue()));
                } else {
                    sourceTableBoxMap.put(tid, metadataDao.parseEntityXml(tid, entry.getValue()));
                }
            }
            Map<String, Map<String, Map<String, String>>> fieldConfigsGrouped = metadataDao.queryFieldConfigsBatchGrouped(
                    subjectId, new ArrayList<String>(uniqueTableIds));
            // Calculated-field configs are grouped like field configs, keyed by table id with an
            // optional sub-table suffix.
            Map<String, Map<String, Map<String, String>>> calcFieldConfigsGrouped = metadataDao.queryCalcFieldConfigsBatchGrouped(
                    new ArrayList<String>(uniqueTableIds));
            Map<String, Map<String, List<String>>> fieldRelationsGrouped = metadataDao.queryFieldRelationsBatchGrouped(
                    subjectId, new ArrayList<String>(uniqueTableIds));

            List<String> allEnabledFids = new ArrayList<String>();
            for (Map<String, Map<String, String>> group : fieldConfigsGrouped.values()) {
                for (Map<String, String> fc : group.values()) {
                    // Synonyms are fetched only for enabled fields here, unlike the two metadata
                    // batch methods, which fetch them for every config.
                    if ("1".equals(fc.get("fenabled"))) {
                        allEnabledFids.add(fc.get("fid"));
                    }
                }
            }
            Map<String, List<String>> synonymsMap = metadataDao.queryFieldSynonymsBatch(allEnabledFids);

            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < enabledTables.size(); i++) {
                Map<String, String> enabledTable = enabledTables.get(i);
                Map<String, String> config = matchedConfigs.get(i);
                // Tables without a matching config are dropped entirely, so tableCount counts only
                // matched tables.
                if (config == null) {
                    continue;
                }

                String resourceName = enabledTable.get("tableName");
                String subTableName = enabledTable.get("fsubtablename");
                String displayName = StringUtils.isBlank(subTableName) ? resourceName : resourceName + "." + subTableName;
                String tableId = config.get("tableId");

                Map<String, String> displayNameMap = Collections.emptyMap();
                String resType = config.get("resourceType");
                AbstractEntity resolvedEntity = null;

                // An analysis table has a single entity whatever the sub-table, while a source
                // table resolves the entity that belongs to its sub-table.
                if (ResourceType.DATA_ANALYSIS.getCode().equals(resType)) {
                    AnalysisTableBox analysisBox = analysisTableBoxMap.get(tableId);
                    if (analysisBox != null) {
                        resolvedEntity = analysisBox.getEntity();
                    }
                } else {
                    SourceTableBox box = sourceTableBoxMap.get(tableId);
                    if (box != null) {
                        resolvedEntity = metadataDao.resolveEntity(box, subTableName);
                    }
                }
                // displayNameMap maps property name to alias. Fields without a matching property
                // keep their own id as their name.
                if (resolvedEntity != null && resolvedEntity.getProperties() != null) {
                    displayNameMap = new HashMap<String, String>();
                    for (Property prop : resolvedEntity.getProperties()) {
                        displayNameMap.put(prop.getName(), prop.getAlias());
                    }
                }
                Map<String, Map<String, String>> fieldConfigs = resolveFieldConfigsForTable(
                        fieldConfigsGrouped, tableId, subTableName);
                Map<String, Map<String, String>> calcFieldConfigs = resolveCalcFieldConfigsForTable(
                        calcFieldConfigsGrouped, tableId, subTableName);
                Map<String, List<String>> fieldRelations = resolveFieldRelationsForTable(
                        fieldRelationsGrouped, tableId, subTableName);

                // Samples are queried only for enabled raw fields. A field that also has a
                // calculated config is treated as calculated and gets none.
                List<String> enabledFieldIds = new ArrayList<String>();
                for (Map.Entry<String, Map<String, String>> entry : fieldConfigs.entrySet()) {
                    if ("1".equals(entry.getValue().get("fenabled")) && !calcFieldConfigs.containsKey(entry.getKey())) {
                        enabledFieldIds.add(entry.getKey());
                    }
                }
                Map<String, List<String>> sampleValuesMap = Collections.emptyMap();
                if (!enabledFieldIds.isEmpty()) {
                    try {
                        // One query covers all these fields of the table. On failure it is logged,
                        // and every field of the table gets an empty sample list.
                        sampleValuesMap = querySampleValues(tableId, subTableName, enabledFieldIds, DEFAULT_SAMPLE_VALUES);
                    } catch (Exception e) {
                        LogUtil.warn("getAllDatasetInfo: failed to query sampleValues for table " + displayName + ": " + e.getMessage());
                    }
                }

                List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
                for (Map.Entry<String, Map<String, String>> entry : fieldConfigs.entrySet()) {
                    String fieldId = entry.getKey();
                    Map<String, String> fc = entry.getValue();
                    // Disabled fields are left out of the output entirely, so the field list only
                    // shows what is enabled.
                    if (!"1".equals(fc.get("fenabled"))) {
                        continue;
                    }

                    Map<String, String> calcFieldConfig = calcFieldConfigs.get(fieldId);
                    boolean calculated = calcFieldConfig != null;
                    Map<String, Object> fieldItem = new LinkedHashMap<String, Object>();
                    fieldItem.put("fieldName", fieldId);
                    fieldItem.put("name", displayNameMap.getOrDefault(fieldId, fieldId));

                    String ffieldtype = fc.get("ffieldtype");
                    // ffieldtype "1" maps to NUMERIC, "3" to TIME, and anything else, including
                    // null, to TEXT.
                    FieldType ft = FIELD_TYPE_NUMERIC.equals(ffieldtype)
                            ? FieldType.NUMERIC
                            : "3".equals(ffieldtype)
                            ? FieldType.TIME
                            : FieldType.TEXT;
                    // Calculated fields take their type from the calc config's ftype, which uses
                    // different codes from ffieldtype.
                    fieldItem.put("type", calculated ? mapCalcFieldType(calcFieldConfig.get("ftype")) : mapFieldType(ft));

                    String bizSemantic = fc.get("fbizsemantic");
                    fieldItem.put("description", bizSemantic == null ? "" : bizSemantic);

                    List<String> aliases = new ArrayList<String>(
                            synonymsMap.getOrDefault(fc.get("fid"), Collections.<String>emptyList()));
                    aliases.remove(fieldId);
                    fieldItem.put("alias", aliases);

                    // Every calculated field is a metric, and so is every numeric raw field. All
                    // other fields are dimensions.
                    fieldItem.put("fieldRole", calculated || FIELD_TYPE_NUMERIC.equals(ffieldtype) ? "metric" : "dimension");
                    fieldItem.put("relatedFieldIds", fieldRelations.getOrDefault(fieldId, Collections.<String>emptyList()));
                    attachCalcFieldInfo(fieldItem, calcFieldConfig);

                    // 非计算字段且非数值字段：补充 distinctCount
                    if (!calculated && !FIELD_TYPE_NUMERIC.equals(ffieldtype)) {
                        try {
                            long startMs = System.currentTimeMillis();
                            // Each eligible field runs its own COUNT DISTINCT on a cache miss, so
                            // a wide table can take noticeably longer when the cache is cold. A
                            // failure gives -1.
                            long distinctCount = queryDistinctCountByTableId(tableId, subTableName, fieldId);
                            fieldItem.put("distinctCount", distinctCount);
                            LogUtil.info("getTableInfo distinctCount for " + displayName + "." + fieldId + " = " + distinctCount + ", cost=" + (System.currentTimeMillis() - startMs) + "ms");
                        } catch (Exception e) {
                            LogUtil.warn("getTableInfo: failed to get distinctCount for " + fieldId + ": " + e.getMessage());
                            fieldItem.put("distinctCount", -1L);
                        }
                    }

                    fieldItem.put("sampleValue", calculated
                            ? Collections.emptyList()
                            : sampleValuesMap.getOrDefault(fieldId, Collections.emptyList()));
                    fields.add(fieldItem);
                }

                // Calculated fields with no field config are appended after the configured ones.
                // They have no enable flag, so they always appear, and they carry no name key.
                for (Map.Entry<String, Map<String, String>> entry : calcFieldConfigs.entrySet()) {
                    String fieldId = entry.getKey();
                    if (fieldConfigs.containsKey(fieldId)) {
                        continue;
                    }
                    Map<String, Object> fieldItem = new LinkedHashMap<String, Object>();
                    fieldItem.put("fieldName", fieldId);
                    fieldItem.put("type", mapCalcFieldType(entry.getValue().get("ftype")));
                    fieldItem.put("description", "");
                    fieldItem.put("alias", Collections.<String>emptyList());
                    fieldItem.put("fieldRole", "metric");
                    fieldItem.put("relatedFieldIds", fieldRelations.getOrDefault(fieldId, Collections.<String>emptyList()));
                    attachCalcFieldInfo(fieldItem, entry.getValue());
                    fieldItem.put("sampleValue", Collections.emptyList());
                    fields.add(fieldItem);
                }

                Map<String, Object> tableItem = new LinkedHashMap<String, Object>();
                tableItem.put("tableName", displayName);
                // Profiles are attached after the fields are built, so a projection can be set
                // directly on each field map.
                if (needProfile) {
                    attachDataProfile(tableItem, fields, profileIndex, tableId, displayName, resourceName, tablePaths, fieldPaths);
                }
                tableItem.put("fields", fields);
                data.add(tableItem);
            }

            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("tableCount", data.size());
            response.put("subjectName", subjectInfo.get("subjectName"));
            response.put("subjectDescription", subjectInfo.get("subjectDescription"));
            response.put("data", data);
            LogUtil.info("getAllDatasetInfo, cost=" + (System.currentTimeMillis() - startTime) + "ms");
            return response;
        } catch (Exception e) {
            throw new RuntimeException("getAllDatasetInfo failed for subjectId=" + subjectId, e);
        }
    }

    private void attachDataProfile(Map<String, Object> tableItem,
                                   List<Map<String, Object>> fields,
                                   DataProfileIndex profileIndex,
                                   String tableId,
                                   String displayName,
                                   String tableName,
                                   List<String> tablePaths,
                                   List<String> fieldPaths) {
        // A null index means no paths were given, so nothing is attached.
        if (profileIndex == null) {
            return;
        }

        if (tablePaths != null && !tablePaths.isEmpty()) {
            // The table profile is looked up by table id, display name and resource name together.
            JSONObject tableProfile = profileIndex.findTableProfile(tableId, displayName, tableName);
            if (tableProfile != null) {
                // Empty projections are not attached, so a dataProfile key appears only when at
                // least one path matched.
                JSONObject tableProjection = DataProfileProjection.project(tableProfile, tablePaths, true, true);
                if (!tableProjection.isEmpty()) {
                    tableItem.put("dataProfile", tableProjection);
                }
            }
        }

        if (fieldPaths != null && !fieldPaths.isEmpty()) {
            for (Map<String, Object> fieldItem : fields) {
                Object fieldNameObj = fieldItem.get("fieldName");
                // Fields without a fieldName key cannot be matched to a profile and are skipped.
                if (fieldNameObj == null) {
                    continue;
                }
                String fieldName = String.valueOf(fieldNameObj);
                JSONObject fieldProfile = profileIndex.findFieldProfile(tableId, displayName, tableName, fieldName);
                if (fieldProfile == null) {
                    continue;
                }
                JSONObject fieldProjection = DataProfileProjection.project(fieldProfile, fieldPaths, true, true);
                if (!fieldProjection.isEmpty()) {
                    fieldItem.put("dataProfile", fieldProjection);
                }
            }
        }
    }

    /**
     * 查询字段样例值：先查询 top * 10 条，再在应用层去重并截取前 top 条。
     */
    private Map<String, List<String>> querySampleValues(String tableId, String subTableName, List<String> fieldIds, int top) {
        // With no fields there is nothing to sample, so no domain object is created.
        if (fieldIds == null || fieldIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // A new AnalysisTableDomain per call runs under the current user's context.
        AnalysisTableDomain domain = new AnalysisTableDomain(this.dbExecutor, null, UserContext.getCurrent());
        // Fetches top * SAMPLE_MULTIPLIER values per field, for example 3 * 10 = 30, so enough
        // distinct values remain after duplicates are removed.
        Map<String, List<String>> rawValues = domain.getTopFieldValues(tableId, subTableName, fieldIds, top * SAMPLE_MULTIPLIER);
        
        // 应用层去重并截取 topK 条
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : rawValues.entrySet()) {
            // The LinkedHashSet keeps first-seen order while dropping repeats. For example, [A, A,
            // B, A, C, D] with top 3 gives [A, B, C]. Fields with fewer distinct values just get
            // shorter lists.
            java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>(entry.getValue());
            List<String> deduped = new ArrayList<String>();
            int count = 0;
            for (String val : seen) {
                if (count >= top) break;
                deduped.add(val);
                count++;
            }
            result.put(entry.getKey(), deduped);
        }
        return result;
    }

    /**
     * 获取表结构详情（字段 name / type / description / alias / fieldRole / distinctCount）。
     * <p>
     * 按 subjectId + tableName 查找表配置，只返回已启用的字段。
     * </p>
     *
     */
    public Map<String, Object> getTableInfo(String subjectId, String tableName) {
        // The name is parsed in the subjectId.tableName form, so the same rules split off any
        // sub-table.
        TableNameResolver.ParsedTableName parsedTableName = TableNameResolver.parse(subjectId + "." + tableName);
        String parsedTable = parsedTableName.getTableName();
        String subTableName = parsedTableName.getSubTableName();

        // Unlike the batch methods, a missing config throws for this single-table call instead of
        // returning an error entry.
        Map<String, String> tableConfig = metadataDao.findTableConfig(subjectId, parsedTable, subTableName);
        if (tableConfig == null) {
            throw new IllegalArgumentException("Table not found: " + parsedTable
                    + (subTableName != null ? "." + subTableName : "") + " in subject " + subjectId);
        }
        String tableId = tableConfig.get("tableId");
        String resourceName = tableConfig.get("tableName");

        // 查询字段配置（用于获取 ffieldtype 等）
        Map<String, Map<String, String>> fieldConfigs = metadataDao.queryFieldConfigs(subjectId, tableId, subTableName);

        // 批量查询已启用字段的别名
        List<String> fieldConfigIds = new ArrayList<String>();
        // Only enabled fields have their fids collected, matching the fields that make it into the
        // output.
        for (Map<String, String> fc : fieldConfigs.values()) {
            if ("1".equals(fc.get("fenabled"))) {
                fieldConfigIds.add(fc.get("fid"));
            }
        }
        Map<String, List<String>> synonymsMap = metadataDao.queryFieldSynonymsBatch(fieldConfigIds);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Map<String, String>> entry : fieldConfigs.entrySet()) {
            String fieldId = entry.getKey();
            Map<String, String> fc = entry.getValue();
            if (!"1".equals(fc.get("fenabled"))) {
                continue;
            }

            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("fieldName", fieldId);

            String ffieldtype = fc.get("ffieldtype");
            FieldType ft = FIELD_TYPE_NUMERIC.equals(ffieldtype) ? FieldType.NUMERIC
                    : "3".equals(ffieldtype) ? FieldType.TIME : FieldType.TEXT;
            item.put("type", mapFieldType(ft));

            String bizSemantic = fc.get("fbizsemantic");
            item.put("description", bizSemantic == null ? "" : bizSemantic);

            // Synonyms are looked up by the config's fid. A field without synonyms gets a new
            // empty list.
            List<String> aliases = synonymsMap.getOrDefault(fc.get("fid"), new ArrayList<String>());
            // remove(Object) drops only the first entry equal to the field id.
            aliases.remove(fieldId);
            item.put("alias", aliases);

            item.put("fieldRole", FIELD_TYPE_NUMERIC.equals(ffieldtype) ? "metric" : "dimension");

            // Numeric fields get no distinctCount key. Other fields get a cached or freshly
            // queried count, or -1 on failure.
            if (!FIELD_TYPE_NUMERIC.equals(ffieldtype)) {
                try {
                    long startMs = System.currentTimeMillis();
                    long distinctCount = queryDistinctCountByTableId(tableId, subTableName, fieldId);
                    item.put("distinctCount", distinctCount);
                    LogUtil.info("getTableInfo distinctCount for " + tableName + "." + fieldId + " = " + distinctCount +
                        ", cost=" + (System.currentTimeMillis() - startMs) + "ms");
                } catch (Exception e) {
                    LogUtil.warn("getTableInfo: failed to get distinctCount for " + fieldId + ": " + e.getMessage());
                    item.put("distinctCount", -1L);
                }
            }
            data.add(item);
        }

        Map<String, Object> response = new LinkedHashMap<String, Object>();
        String displayTableName = StringUtils.isBlank(subTableName) ? resourceName
                : resourceName + "." + subTableName;
        // tableName is prefixed with the subject, and a sub-table is appended as table.subTable.
        response.put("tableName", subjectId + "." + displayTableName);
        response.put("data", data);
        return response;
    }

    /**
     * 获取指定字段的枚举值。
     * <p>
     * 输入 subjectId、tableName、fieldNames、topK；只处理表中存在的字段，
     * 通过 {@link AnalysisTableDomain#getTopDistinctFieldValues} 查询去重值，单字段失败时跳过。
     * </p>
     *
     */
    public Map<String, Object> getFieldEnumValues(String subjectId, String tableName,
                                                   List<String> fieldNames, Integer topK) {
        // The semantic model is built on each call, and the table is then found in it by name.
        SubjectQuerySemanticModel model = loadSemanticModel(subjectId);
        TableNameResolver.ParsedTableName parsedTableName = TableNameResolver.parse(subjectId + "." + tableName);
        // The table is matched by name and sub-table in the model. An unknown table throws before
        // any value query.
        Optional<SubjectQueryTable> tableOpt = model.findTableByName(
                parsedTableName.getTableName(), parsedTableName.getSubTableName());
        if (!tableOpt.isPresent()) {
            throw new IllegalArgumentException("Table not found: " + tableName);
        }
        SubjectQueryTable table = tableOpt.get();
        String tableId = table.getTableId();
        // The limit defaults to 10 when topK is missing or not positive.
        int limit = resolveTopK(topK);

        // Fields are indexed by property name. Fields whose property name is null cannot be
        // requested.
        Map<String, SubjectQueryField> fieldByProperty = new LinkedHashMap<String, SubjectQueryField>();
        for (SubjectQueryField sqf : table.getFields()) {
            if (sqf.getPropertyName() != null) {
                fieldByProperty.put(sqf.getPropertyName(), sqf);
            }
        }

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // Unknown names are skipped without notice, so data may hold fewer entries than requested.
        // Output order follows fieldNames.
        for (String propertyName : fieldNames) {
            if (!fieldByProperty.containsKey(propertyName)) {
                continue;
            }
            // Each field has its own try. A failure is logged and that field is left out instead
            // of failing the call.
            try {
                AnalysisTableDomain domain = new AnalysisTableDomain(this.dbExecutor, null, UserContext.getCurrent());
                List<String> distinctValues = domain.getTopDistinctFieldValues(
                        tableId,
                        parsedTableName.getSubTableName(),
                        propertyName,
                        limit);
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("fieldName", propertyName);
                item.put("value", distinctValues);
                // rowCount here is the number of distinct values returned, at most the limit, not
                // a table row count.
                item.put("rowCount", distinctValues.size());
                data.add(item);
            } catch (Exception e) {
                LogUtil.error("getFieldEnumValues: Failed to load values for field " + propertyName, e);
            }
        }

        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("tableName", table.getTableName());
        response.put("data", data);
        return response;
    }

    /**
     * A null type maps to STRING, the same as TEXT.
     */
    private String mapFieldType(FieldType fieldType) {
        if (fieldType == null) {
            return "STRING";
        }
        switch (fieldType) {
            case TIME:
                return "DATE";
            case NUMERIC:
                return "NUMBER";
            case TEXT:
            default:
                return "STRING";
        }
    }

    /**
     * Calculated ftype "0" maps to NUMBER and "1" to DATE. Any other or null value maps to STRING.
     * These codes differ from ffieldtype, where "1" means numeric.
     */
    private String mapCalcFieldType(String calcFieldType) {
        if ("0".equals(calcFieldType)) {
            return "NUMBER";
        }
        if ("1".equals(calcFieldType)) {
            return "DATE";
        }
        return "STRING";
    }

    /**
     * A null calc config marks a raw field: empty formula and bizDesc, and fieldType raw.
     */
    private void attachCalcFieldInfo(Map<String, Object> fieldItem, Map<String, String> calcFieldConfig) {
        fieldItem.put("formula", calcFieldConfig == null ? "" : emptyIfNull(calcFieldConfig.get("fformula")));
        fieldItem.put("bizDesc", calcFieldConfig == null ? "" : emptyIfNull(calcFieldConfig.get("fbizdesc")));
        fieldItem.put("fieldType", calcFieldConfig == null ? FIELD_SOURCE_TYPE_RAW : FIELD_SOURCE_TYPE_VIRTUAL);
    }

    private String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * 缓存 recallResult，供 buildSchemaContext 和 explainRetrievalResult 读取。
     * <p>
     * 写入全局 session 缓存，key 为前缀 + retrievalId，TTL 为 {@value #CACHE_TTL_MINUTES} 分钟。
     * </p>
     */
    private String cacheRecallResult(String subjectId, String query, List<RecallQueryType> queryTypes,
                                       RecallResult result) {
        // A new random UUID is made per call, so recalling the same query twice creates two
        // independent cache entries.
        String retrievalId = UUID.randomUUID().toString();
        Map<String, Object> cacheEntry = new LinkedHashMap<String, Object>();
        cacheEntry.put("subjectId", subjectId);
        cacheEntry.put("query", query);
        cacheEntry.put("queryTypes", queryTypesToStringList(queryTypes));
        // Items are reduced to the keys kept by recallResultsToList before encoding.
        cacheEntry.put("items", recallResultsToList(result.getItems()));
        cacheEntry.put("timestamp", System.currentTimeMillis());
        // A failed encode or write is swallowed. The id is still returned, but loadCachedResult
        // will later report it as not found.
        try {
            String json = JsonUtil.encodeToString(cacheEntry);
            SessionUtil.getGlobalSessionImpl().set(CACHE_KEY_PREFIX + retrievalId, json,
                    CACHE_TTL_MINUTES, TimeUnit.MINUTES);
        } catch (Exception ignore) {
            // 缓存失败不阻断主流程，retrievalId 仍然返回
        }
        return retrievalId;
    }

    /**
     * 从缓存中读取 recallResult。
     * <p>
     * 供 buildSchemaContext 和 explainRetrievalResult 使用。
     * </p>
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loadCachedResult(String retrievalId) {
        // Entries expire after CACHE_TTL_MINUTES. After that, or if the write failed, this throws
        // the not-found error.
        String json = SessionUtil.getGlobalSessionImpl().get(CACHE_KEY_PREFIX + retrievalId);
        if (json == null || json.isEmpty()) {
            throw new IllegalArgumentException("retrievalId not found or expired: " + retrievalId);
        }
        try {
            // The JSON decodes into a plain Map, so numbers and nested lists come back as whatever
            // types JsonUtil produces.
            return (Map<String, Object>) JsonUtil.decodeFromString(json, Map.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to deserialize cached result for " + retrievalId, e);
        }
    }

    /**
     * 获取候选项文本，用于分词匹配和 Jaccard 计算。
     * <p>
     * 优先使用 KnowledgeSource.recalledContent，
     * 兜底 RecallItem.content。不替换输出结果中的实际值。
     * </p>
     */
    private String getCandidateText(RecallItem r) {
        // Non-empty recalled content from the source wins, so reasons and Jaccard scores use the
        // text that was actually matched, while output values still come from getContent.
        KnowledgeSource src = r.getSource();
        if (src != null && src.getRecalledContent() != null && !src.getRecalledContent().isEmpty()) {
            return src.getRecalledContent();
        }
        return r.getContent();
    }

    /**
     * 构建检索原因描述。
     * <p>
     * 列出 query 与候选文本的匹配词（最多 5 个）；includeCosineTip 为 true 且分数高于 0.3 时
     * 追加语义相似度提示；两者都没有时返回综合评分描述。
     * </p>
     */
    private String buildReason(Set<String> queryTokens, RecallItem r, boolean includeCosineTip) {
        String candidateText = getCandidateText(r);
        Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
        // Matched tokens come from the tokenizer's intersection, and their order is whatever order
        // intersect returns.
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
                // The pre-increment counts the token just appended, so the loop stops after five.
                // For example, seven matched tokens show the first five.
                if (++count >= 5) {
                    break;
                }
            }
        }
        // Only mention cosine similarity when the caller asks for it (tables).
        if (includeCosineTip && r.getScore() > 0.3f) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // The tip is added only for scores strictly above 0.3. String.format uses the default
            // locale, so for example 0.876 prints as 0.88 or 0,88 depending on locale.
            sb.append("语义相似度高(").append(String.format("%.2f", r.getScore())).append(")");
        }

        if (sb.length() == 0) {
            sb.append("综合评分匹配");
        }
        return sb.toString();
    }

    /**
     * 计算召回结果置信度。
     *
     * <p>判断逻辑：</p>
     * <ol>
     *   <li>结果少于 2 条时返回 1.0</li>
     *   <li>分数最高的候选与 Jaccard 最高的候选不一致 → 返回 0.5，否则返回 1.0</li>
     * </ol>
     *
     */
    private float computeConfidence(Set<String> queryTokens, List<RecallItem> results) {
        // Zero or one result is treated as unambiguous.
        if (results == null || results.size() < 2) {
            return 1.0f;
        }

        String topByCosineKey = null;
        float maxCosine = Float.NEGATIVE_INFINITY;
        String topByJaccardKey = null;
        float maxJaccard = Float.NEGATIVE_INFINITY;

        for (RecallItem r : results) {
            // Items that yield no key are ignored for both maxima.
            String resultKey = buildConfidenceKey(r);
            if (resultKey == null) {
                continue;
            }

            // 使用 RecallItem.score 找到最高分候选 A
            if (r.getScore() > maxCosine) {
                // The strict comparison keeps the first item on ties, for the score and the
                // Jaccard maximum alike.
                maxCosine = r.getScore();
                topByCosineKey = resultKey;
            }

            // 计算 queryTokens 与 getCandidateText 的 Jaccard 相似度，找到最高分候选 B
            String candidateText = getCandidateText(r);
            Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
            // Jaccard is the overlap of the two token sets. For example, query {sales, region} and
            // candidate {region, code} give 1/3.
            float jaccardSim = TokenizerUtil.jaccard(queryTokens, contentTokens);
            if (jaccardSim > maxJaccard) {
                maxJaccard = jaccardSim;
                topByJaccardKey = resultKey;
            }
        }

        // Both keys stay null only when every item lacked a key, and that case counts as
        // unambiguous.
        if (topByCosineKey == null || topByJaccardKey == null) {
            return 1.0f;
        }

        // 最高分与 Jaccard 最高分指向不同结果 → 歧义
        if (!topByCosineKey.equals(topByJaccardKey)) {
            // Different winners give 0.5. For example, item A scores 0.9 by score but item B
            // shares more query tokens, so the top hit is ambiguous.
            return 0.5f;
        }

        return 1.0f;
    }

    /**
     * 为置信度计算构建唯一 key，避免不同类型候选的 ID 碰撞。
     * <ul>
     *   <li>无 source → content</li>
     *   <li>TABLE → sourceId，缺省时用 tableId</li>
     *   <li>DIM_MEMBER / DIM_MEMBER_SYNONYM → tableId + "|" + fieldId + "|" + content</li>
     *   <li>其他带 fieldId 的候选 → tableId + "|" + fieldId</li>
     *   <li>其他 → sourceId（兜底）</li>
     * </ul>
     */
    private String buildConfidenceKey(RecallItem r) {
        KnowledgeSource src = r.getSource();
        // Items without a source use their content as the key, so two such items with equal
        // content count as one candidate.
        if (src == null) {
            return r.getContent();
        }
        if (src.getSourceType() == KnowledgeSourceType.TABLE) {
            // Table candidates use the source id and fall back to the table id only when the
            // source id is null.
            return src.getSourceId() != null ? src.getSourceId() : src.getTableId();
        }
        if (src.getFieldId() != null) {
            // 成员值候选同属一个字段，需要把 content 纳入 key 以区分不同成员
            if (src.getSourceType() == KnowledgeSourceType.DIM_MEMBER
                    || src.getSourceType() == KnowledgeSourceType.DIM_MEMBER_SYNONYM) {
                // Including content separates members of the same field. For example,
                // t1|region|North and t1|region|South are different keys.
                return src.getTableId() + "|" + src.getFieldId() + "|" + r.getContent();
            }
            return src.getTableId() + "|" + src.getFieldId();
        }
        // Sources with no field id and no TABLE type fall back to the source id, which may be null
        // and then excludes the item.
        return src.getSourceId();
    }

    /**
     * 将召回结果按 tableId 聚合到表级别。
     * <p>
     * 同一表保留较高分数，并累加命中数量。
     * </p>
     */
    private void aggregateByTable(List<RecallItem> results, Map<String, Map<String, Object>> tableMap) {
        // Items are grouped by tableId only, so sub-tables of one table share an entry. The first
        // item's fieldName, or else the table id, becomes tableName.
        if (results == null) {
            return;
        }
        for (RecallItem r : results) {
            KnowledgeSource src = r.getSource();
            if (src == null || src.getTableId() == null) {
                continue;
            }
            String tid = src.getTableId();
            Map<String, Object> existing = tableMap.get(tid);
            if (existing == null) {
                // 表尚未出现，创建初始条目
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("tableId", tid);
                entry.put("tableName", src.getFieldName() != null ? src.getFieldName() : tid);
                entry.put("score", r.getScore());
                entry.put("fieldCount", 1);
                tableMap.put(tid, entry);
            } else {
                // 已有条目，保留较高分数，累加命中计数
                float existingScore = ((Number) existing.get("score")).floatValue();
                // For example, two items for t1 scoring 0.4 then 0.7 leave score 0.7 and
                // fieldCount 2.
                if (r.getScore() > existingScore) {
                    existing.put("score", r.getScore());
                }
                existing.put("fieldCount", ((Number) existing.get("fieldCount")).intValue() + 1);
            }
        }
    }

    /**
     * 从召回结果中收集表候选。
     * 只处理 TABLE 类型的候选，按 tableId/subTableName 从语义模型中回查对应的 SubjectQueryTable，
     * 仅对存在于语义模型中的表构建推荐条目。
     * 表名统一为「subjectId.表名」或「subjectId.表名.子表名」的形式。
     */
    private void collectTables(List<RecallItem> results, SubjectQuerySemanticModel model,
                                 Set<String> queryTokens, List<Map<String, Object>> tables) {
        if (results == null) {
            return;
        }
        for (RecallItem r : results) {
            KnowledgeSource src = r.getSource();
            if (src == null || src.getTableId() == null) {
                continue;
            }
            // Only TABLE sources become table candidates. Field and member items are ignored here
            // even when they carry a table id.
            if (src.getSourceType() != KnowledgeSourceType.TABLE) {
                continue;
            }
            // The composite key maps a sub-table item to its own table entry. Items whose table is
            // missing from the model are dropped.
            SubjectQueryTable table = model.getTablesById()
                    .get(SubjectQueryTable.compositeKey(src.getTableId(), src.getSubTableName()));
            if (table == null) {
                continue;
            }
            // The name uses the item's subjectId. For example, subject s1, table orders, sub-table
            // items gives s1.orders.items.
            String tableName = src.getSubjectId() + "." + table.getTableName();
            if (table.getSubTableName() != null && !table.getSubTableName().isEmpty()) {
                tableName = tableName + "." + table.getSubTableName();
            }
            Map<String, Object> tableEntry = new LinkedHashMap<String, Object>();
            tableEntry.put("tableName", tableName);
            if (table.getSubTableName() != null && !table.getSubTableName().isEmpty()) {
                tableEntry.put("subTableName", table.getSubTableName());
            }
            tableEntry.put("score", r.getScore());
            tableEntry.put("reason", buildReason(queryTokens, r, true));
            // 从 AbstractEntity 获取表描述和列数
            String description = null;
            int columnCount = 0;
            AbstractEntity entity = table.getEntity();
            if (entity != null) {
                description = entity.getAlias();
                // columnCount is the entity's property count, and 0 when the entity or its
                // property list is missing.
                columnCount = entity.getProperties() != null ? entity.getProperties().size() : 0;
            }
            tableEntry.put("description", description);
            tableEntry.put("columnCount", columnCount);
            tables.add(tableEntry);
        }
    }

    /**
     * 从召回结果中收集字段候选。
     * <p>
     * 只处理带字段名的候选；从语义模型回查表和字段，优先使用实体属性的名称、别名和数据类型。
     * 维度/度量判断依据 source 的 fieldType（"1" 为度量）。
     * </p>
     */
    private void collectFields(List<RecallItem> results, Set<String> tableFilter,
                                 Set<String> queryTokens, SubjectQuerySemanticModel model,
                                 List<Map<String, Object>> fields) {
        if (results == null) {
            return;
        }
        for (RecallItem r : results) {
            KnowledgeSource src = r.getSource();
            // Items without a field name are skipped. A field whose table is not in the model is
            // still emitted, with a null tableName.
            if (src == null || src.getFieldName() == null) {
                continue;
            }
            String qualifiedTableName = null;
            SubjectQueryTable sqt = null;
            if (src.getSubjectId() != null && src.getTableId() != null) {
                sqt = model.getTablesById().get(
                        SubjectQueryTable.compositeKey(src.getTableId(), src.getSubTableName()));
                if (sqt != null) {
                    qualifiedTableName = src.getSubjectId() + "." + sqt.getTableName();
                    if (sqt.getSubTableName() != null && !sqt.getSubTableName().isEmpty()) {
                        qualifiedTableName = qualifiedTableName + "." + sqt.getSubTableName();
                    }
                }
            }
            // isMetric comes from the source's fieldType code, not from the model. It sets
            // isAggregatable and isFilterable as opposites.
            boolean isMetric = FIELD_TYPE_NUMERIC.equals(src.getFieldType());
            String physicalDataType = null;
            String propName = src.getFieldName();
            String propAlias = null;
            // The model field is matched by fieldId against the source's fieldName value.
            SubjectQueryField sqf = findFieldInTable(sqt, src.getFieldName());
            if (sqf != null && sqt != null) {
                propAlias = sqf.getDisplayName();
                AbstractEntity entity = sqt.getEntity();
                if (entity != null && entity.getProperties() != null) {
                    for (Property prop : entity.getProperties()) {
                        // When the entity has the property, its name and alias replace the model's
                        // display name.
                        if (prop.getName().equals(sqf.getPropertyName())) {
                            physicalDataType = prop.getDataType() == null
                                    ? null : prop.getDataType().name();
                            propName = prop.getName();
                            propAlias = prop.getAlias();
                            break;
                        }
                    }
                }
            }
            String fieldTypeLabel;
            // Type label precedence: the entity property's data type first, then the model field
            // type, then a label decoded from the source's code.
            if (physicalDataType != null) {
                fieldTypeLabel = physicalDataType;
            } else if (sqf != null && sqf.getFieldType() != null) {
                fieldTypeLabel = sqf.getFieldType().name();
            } else {
                // Reached only when neither the entity nor the model supplied a type.
                fieldTypeLabel = resolveFieldTypeLabel(src.getFieldType());
            }

            Map<String, Object> field = new LinkedHashMap<String, Object>();
            field.put("tableName", qualifiedTableName);
            field.put("fieldName", propName);
            field.put("name", propAlias);
            field.put("fieldType", fieldTypeLabel);
            field.put("isMetric", isMetric);
            // 度量字段可用于聚合
            field.put("isAggregatable", isMetric);
            // 维度字段可用于筛选
            field.put("isFilterable", !isMetric);
            field.put("score", r.getScore());
            field.put("reason", buildReason(queryTokens, r, false));
            fields.add(field);
        }
    }

    /**
     * 在表的语义模型中查找指定字段 ID 的字段。
     * 返回找到的 SubjectQueryField，若表或字段不存在则返回 null。
     */
    private SubjectQueryField findFieldInTable(SubjectQueryTable table, String fieldId) {
        // A missing table or field id returns null, which callers treat as a field not found in
        // the model.
        if (table == null || fieldId == null) {
            return null;
        }
        for (SubjectQueryField f : table.getFields()) {
            if (fieldId.equals(f.getFieldId())) {
                return f;
            }
        }
        return null;
    }

    /**
     * 根据字段类型代码解析为可读的字段类型名称。
     * 非 null 且非已知代码时回传原始代码。
     */
    private String resolveFieldTypeLabel(String fieldTypeCode) {
        // A null code stays null, so the field's type label is null.
        if (fieldTypeCode == null) {
            return null;
        }
        switch (fieldTypeCode) {
            case "1": return "NUMERIC";
            case "2": return "TEXT";
            case "3": return "TIME";
            // An unrecognized code is returned as is rather than mapped to a default.
            default: return fieldTypeCode;
        }
    }

    /**
     * 从召回结果中收集维度成员值候选。
     * <p>
     * 对每个带 source 的候选，从语义模型回查字段的属性名与别名，
     * 返回包含成员值、fieldName、name（别名）、score、reason 的 map 列表。
     * </p>
     */
    private void collectFilterValues(List<RecallItem> results, Set<String> queryTokens,
                                       SubjectQuerySemanticModel model, List<Map<String, Object>> values) {
        if (results == null) {
            return;
        }
        for (RecallItem r : results) {
            KnowledgeSource src = r.getSource();
            // Unlike collectFields, items with a null fieldName are still emitted, with null
            // fieldName and name.
            if (src == null) {
                continue;
            }
            // Resolve propertyName to real property name + alias
            String propName = src.getFieldName();
            String propAlias = null;
            // Without a table id there is nothing to look up, and the name comes straight from the
            // source.
            SubjectQueryTable sqt = src.getTableId() != null
                    ? model.getTablesById().get(SubjectQueryTable.compositeKey(src.getTableId(), src.getSubTableName())) : null;
            SubjectQueryField sqf = findFieldInTable(sqt, src.getFieldName());
            if (sqf != null && sqt != null) {
                propAlias = sqf.getDisplayName();
                AbstractEntity entity = sqt.getEntity();
                if (entity != null && entity.getProperties() != null) {
                    for (Property prop : entity.getProperties()) {
                        if (prop.getName().equals(sqf.getPropertyName())) {
                            propName = prop.getName();
                            propAlias = prop.getAlias();
                            break;
                        }
                    }
                }
            }
            Map<String, Object> val = new LinkedHashMap<String, Object>();
            // value is the item's content, not the recalled source content that buildReason
            // matches against.
            val.put("value", r.getContent());
            val.put("fieldName", propName);
            val.put("name", propAlias);
            val.put("score", r.getScore());
            val.put("reason", buildReason(queryTokens, r, false));
            values.add(val);
        }
    }

    /**
     * QueryType 列表转为枚举名字符串列表，便于 JSON 序列化。
     */
    private List<String> queryTypesToStringList(List<RecallQueryType> queryTypes) {
        // A null list gives an empty list, so the cache entry always holds a list.
        List<String> list = new ArrayList<String>();
        if (queryTypes != null) {
            for (RecallQueryType qt : queryTypes) {
                list.add(qt.name());
            }
        }
        return list;
    }

    /**
     * RecallItem 列表转精简 Map 列表。
     * 便于 JSON 序列化，仅保留与下游判断相关的字段。
     */
    private List<Map<String, Object>> recallResultsToList(List<RecallItem> results) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (results == null) {
            return list;
        }
        for (RecallItem r : results) {
            // Only these keys are cached, so SchemaContextBuilder and explainRetrievalResult see
            // nothing else of an item. The source's fieldName is stored under name.
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("content", r.getContent());
            item.put("score", r.getScore());
            item.put("recallType", r.getRecallType() == null ? null : r.getRecallType().name());
            KnowledgeSource src = r.getSource();
            if (src != null) {
                item.put("tableId", src.getTableId());
                item.put("subTableName", src.getSubTableName());
                item.put("fieldId", src.getFieldId());
                item.put("name", src.getFieldName());
                item.put("fieldType", src.getFieldType());
                item.put("sourceType", src.getSourceType() == null ? null : src.getSourceType().name());
            }
            list.add(item);
        }
        return list;
    }

    /**
     * 加载指定主题的语义模型。
     *
     */
    private SubjectQuerySemanticModel loadSemanticModel(String subjectId) {
        // The builder and the config readers are created fresh on each call. Source table models
        // go through CachingSourceTableModelReader, which wraps the default reader.
        DefaultSubjectQuerySemanticModelBuilder builder = new DefaultSubjectQuerySemanticModelBuilder(
                new DefaultSubjectConfigReader(dbExecutor),
                new DefaultTableConfigReader(dbExecutor),
                // 源表模型读取带缓存
                new CachingSourceTableModelReader(new DefaultSourceTableModelReader(dbExecutor)));
        return builder.build(subjectId);
    }

    /**
     * 构建表的限定名称。
     * <ul>
     *   <li>子表：{@code tableName + "." + subTableName}</li>
     *   <li>主表：直接使用 {@code tableName}</li>
     * </ul>
     *
     * @param table 语义模型中的表
     * @return 表的限定名称
     */
    private String getTableName(SubjectQueryTable table) {
        // A blank sub-table gives the plain table name. Otherwise the name is table.subTable, for
        // example orders.items.
        if (StringUtils.isBlank(table.getSubTableName())) {
            return table.getTableName();
        }
        return table.getTableName() + "." + table.getSubTableName();
    }

    /**
     * 解析分析表实体 XML。
     * <p>
     * 内容为 null 时返回空的 {@link AnalysisTableBox}，否则通过 {@link AnalysisTableBox#fromXml} 解析。
     * </p>
     */
    private AnalysisTableBox parseAnalysisEntityXml(String tableId, byte[] content) {
        // Null content gives an empty box, whose entity the caller then treats as having no
        // properties.
        if (content == null) {
            return new AnalysisTableBox();
        }
        try {
            InputStream stream = new ByteArrayInputStream(content);
            IXmlElement rootElement = XmlUtil.loadRootElement(stream);
            AnalysisTableBox box = new AnalysisTableBox();
            box.fromXml(rootElement);
            return box;
        } catch (Exception e) {
            // A parse failure is rethrown with the table id, which fails the whole
            // getAllDatasetInfo call.
            throw new RuntimeException("Failed to parse Analysis Entity XML for tableId=" + tableId, e);
        }
    }

    /**
     * 从批量分组结果中解析特定表的字段配置。
     * 指定 subTableName 时精确匹配，否则合并该 tableId 下所有分组。
     */
    private Map<String, Map<String, String>> resolveFieldConfigsForTable(
            Map<String, Map<String, Map<String, String>>> allGrouped,
            String tableId,
            String subTableName) {
        // With a sub-table, only the exact tableId|subTableName group is used, or an empty map if
        // absent.
        if (StringUtils.isNotBlank(subTableName)) {
            Map<String, Map<String, String>> exact = allGrouped.get(tableId + "|" + subTableName);
            return exact != null ? exact : Collections.<String, Map<String, String>>emptyMap();
        }
        Map<String, Map<String, String>> merged = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, Map<String, String>>> entry : allGrouped.entrySet()) {
            // Without a sub-table, groups keyed tableId or tableId|anything are merged, and later
            // groups overwrite earlier ones for the same field. The | in the prefix keeps t1 from
            // matching t10.
            if (!entry.getKey().equals(tableId) && !entry.getKey().startsWith(tableId + "|")) {
                continue;
            }
            merged.putAll(entry.getValue());
        }
        return merged;
    }

    private Map<String, Map<String, String>> resolveCalcFieldConfigsForTable(
            Map<String, Map<String, Map<String, String>>> allGrouped,
            String tableId,
            String subTableName) {
        String normalizedSubTableName = normalizeBlank(subTableName);
        // Calculated configs are matched exactly: a blank sub-table uses the table id alone,
        // otherwise tableId|trimmed name. Unlike field configs, sub-table groups are not merged
        // for a main table.
        String key = StringUtils.isBlank(normalizedSubTableName) ? tableId : tableId + "|" + normalizedSubTableName;
        Map<String, Map<String, String>> exact = allGrouped.get(key);
        return exact != null ? exact : Collections.<String, Map<String, String>>emptyMap();
    }

    private Map<String, List<String>> resolveFieldRelationsForTable(
            Map<String, Map<String, List<String>>> allGrouped,
            String tableId,
            String subTableName) {
        if (allGrouped == null || allGrouped.isEmpty()) {
            return Collections.<String, List<String>>emptyMap();
        }
        if (StringUtils.isNotBlank(subTableName)) {
            Map<String, List<String>> exact = allGrouped.get(tableId + "|" + subTableName);
            return exact != null ? exact : Collections.<String, List<String>>emptyMap();
        }
        Map<String, List<String>> merged = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, Map<String, List<String>>> entry : allGrouped.entrySet()) {
            if (!entry.getKey().equals(tableId) && !entry.getKey().startsWith(tableId + "|")) {
                continue;
            }
            // Relations of one field from several groups are unioned without duplicates, in
            // first-seen order. For example, [a, b] and [b, c] give [a, b, c].
            for (Map.Entry<String, List<String>> relationEntry : entry.getValue().entrySet()) {
                List<String> relatedFieldIds = merged.get(relationEntry.getKey());
                if (relatedFieldIds == null) {
                    relatedFieldIds = new ArrayList<String>();
                    merged.put(relationEntry.getKey(), relatedFieldIds);
                }
                for (String relatedFieldId : relationEntry.getValue()) {
                    if (!relatedFieldIds.contains(relatedFieldId)) {
                        relatedFieldIds.add(relatedFieldId);
                    }
                }
            }
        }
        return merged;
    }

    private String normalizeBlank(String value) {
        return StringUtils.isBlank(value) ? "" : value.trim();
    }

    // =====================================================================
    // 字段 distinct 数量查询
    // =====================================================================

    /**
     * 查询字段的 distinct 数量（带缓存），通过 tableId 直接查询数据引擎表。
     * <p>
     * 缓存 TTL 3 小时。
     * </p>
     */
    private long queryDistinctCountByTableId(String tableId, String subTableName, String fieldName)
            throws AbstractDataSourceException {
        // The key holds table, field and sub-table but no subject. For example, table t1, field
        // city, sub-table detail gives ...:t1:city.detail.
        String cacheKey = FIELD_DISTINCT_COUNT_CACHE_PREFIX + tableId + ":" + fieldName + (subTableName != null ? "." + subTableName : "");

        // 尝试从缓存获取
        try {
            String cached = SessionUtil.getGlobalSessionImpl().get(cacheKey);
            if (cached != null && !cached.isEmpty()) {
                // A value that does not parse is caught by the same try, which logs it and falls
                // through to a fresh query.
                return Long.parseLong(cached);
            }
        } catch (Exception e) {
            LogUtil.warn("Field distinct count cache read failed: " + cacheKey);
        }

        // 缓存未命中，执行 SQL 查询
        long count = executeDistinctCountQuery(tableId, subTableName, fieldName);

        // 缓存结果
        try {
            // A write failure is only logged. The count is still returned, and the next call will
            // query again.
            SessionUtil.getGlobalSessionImpl().set(cacheKey, String.valueOf(count),
                    FIELD_DISTINCT_COUNT_CACHE_TTL_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            LogUtil.warn("Field distinct count cache write failed: " + cacheKey);
        }

        return count;
    }

    /**
     * 执行 COUNT(DISTINCT \"fieldName\") 查询数据引擎表。
     * 支持子表查询：当 subTableName 指定时，优先查找包含该子表名的物理表。
     */
    private long executeDistinctCountQuery(String tableId, String subTableName, String fieldName)
            throws AbstractDataSourceException {
        // The engine factory is looked up from the registrar on each call. Without one the count
        // cannot run, and callers turn the exception into -1.
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            throw new IllegalStateException("IDataTableEngineFactory not registered");
        }
        IDataTableEngine engine = factory.create(this.dbExecutor);
        // A table whose data has not been extracted into the engine cannot be counted and throws.
        if (!engine.existsTableInfo(tableId)) {
            throw new IllegalStateException("Table data not extracted: " + tableId);
        }
        List<TableInfo> tableInfos = engine.getTableInfos(tableId);
        if (tableInfos == null || tableInfos.isEmpty()) {
            throw new IllegalStateException("No table info found: " + tableId);
        }

        // 查找目标表：优先选择包含 subTableName 的物理表
        TableInfo targetTable = tableInfos.get(0);
        // With several physical tables, the first whose name contains the sub-table name is used.
        // Otherwise the first table is used.
        if (subTableName != null && !subTableName.trim().isEmpty() && tableInfos.size() > 1) {
            for (TableInfo ti : tableInfos) {
                if (ti.getTableName() == null) continue;
                if (ti.getTableName().contains(subTableName)) {
                    targetTable = ti;
                    break;
                }
            }
        }

        // Field and table names are wrapped in double quotes as identifiers.
        String sql = "SELECT COUNT(DISTINCT \"" + fieldName + "\") FROM \"" + targetTable.getTableName() + "\"";
        // All table infos are passed to executeQuery, though the SQL reads only the target. An
        // empty result counts as 0, and a read error is logged and also gives 0.
        return engine.executeQuery(tableInfos, sql, rs -> {
            try {
                return rs.next() ? rs.getLong(1) : 0L;
            } catch (SQLException e) {
                LogUtil.error("Failed to read distinct count for " + fieldName, e);
                return 0L;
            }
        });
    }

    // =====================================================================
    // 表总行数查询
    // =====================================================================

    /**
     * 查询表总行数（带缓存），通过 tableId 直接查询数据引擎表。
     * <p>
     * 缓存 TTL 3 小时。
     * </p>
     */
    private long queryRowCountByTableId(String subjectId, String tableId, String subTableName)
            throws AbstractDataSourceException {
        // Unlike the distinct-count key, this key includes the subject. For example, s1, t1 and
        // sub-table detail give ...:s1:t1.detail.
        String cacheKey = TABLE_ROW_COUNT_CACHE_PREFIX + subjectId + ":" + tableId + (subTableName != null ? "." + subTableName : "");

        // 尝试从缓存获取
        try {
            String cached = SessionUtil.getGlobalSessionImpl().get(cacheKey);
            if (cached != null && !cached.isEmpty()) {
                // A value that does not parse falls into the catch below and triggers a fresh
                // count.
                return Long.parseLong(cached);
            }
        } catch (Exception e) {
            LogUtil.warn("Table row count cache read failed: " + cacheKey);
        }

        // 缓存未命中，执行 SQL 查询
        long rowCount = executeRowCountQuery(tableId, subTableName);

        // 缓存结果
        try {
            // A write failure is logged only. The fresh count is returned either way.
            SessionUtil.getGlobalSessionImpl().set(cacheKey, String.valueOf(rowCount),
                    TABLE_ROW_COUNT_CACHE_TTL_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            LogUtil.warn("Table row count cache write failed: " + cacheKey);
        }

        return rowCount;
    }

    /**
     * 执行 SELECT COUNT(*) 查询数据引擎表。
     * 支持子表查询：当 subTableName 指定时，优先查找包含该子表名的物理表。
     */
    private long executeRowCountQuery(String tableId, String subTableName)
            throws AbstractDataSourceException {
        // Same engine lookup as the distinct count: no registered factory means no count, and
        // getTableMetadataBatch reports -1.
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            throw new IllegalStateException("IDataTableEngineFactory not registered");
        }
        IDataTableEngine engine = factory.create(this.dbExecutor);
        // A table that was never extracted into the engine throws here instead of counting zero
        // rows.
        if (!engine.existsTableInfo(tableId)) {
            throw new IllegalStateException("Table data not extracted: " + tableId);
        }
        List<TableInfo> tableInfos = engine.getTableInfos(tableId);
        if (tableInfos == null || tableInfos.isEmpty()) {
            throw new IllegalStateException("No table info found: " + tableId);
        }

        // 查找目标表：优先选择包含 subTableName 的物理表
        TableInfo targetTable = tableInfos.get(0);
        // Chooses the physical table the same way as the distinct count: the first name containing
        // the sub-table, else the first table.
        if (subTableName != null && !subTableName.trim().isEmpty() && tableInfos.size() > 1) {
            for (TableInfo ti : tableInfos) {
                if (ti.getTableName() == null) continue;
                if (ti.getTableName().contains(subTableName)) {
                    targetTable = ti;
                    break;
                }
            }
        }

        // Only the chosen table is counted, with its name quoted as an identifier.
        String sql = "SELECT COUNT(*) FROM \"" + targetTable.getTableName() + "\"";
        // An empty result set gives 0. A read error is logged and also gives 0, so it cannot be
        // told apart from an empty table.
        return engine.executeQuery(tableInfos, sql, rs -> {
            try {
                return rs.next() ? rs.getLong(1) : 0L;
            } catch (SQLException e) {
                LogUtil.error("Failed to read row count for tableId=" + tableId, e);
                return 0L;
            }
        });
    }

}
