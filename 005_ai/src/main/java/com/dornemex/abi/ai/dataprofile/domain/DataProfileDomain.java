package com.dornemex.abi.ai.dataprofile.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.dataprofile.collector.DataProfileFieldStatsCollector;
import com.dornemex.abi.ai.dataprofile.collector.DataProfileMetadataCollector;
import com.dornemex.abi.ai.dataprofile.collector.DataProfileValueSampleCollector;
import com.dornemex.abi.ai.dataprofile.collector.FieldStatsResult;
import com.dornemex.abi.ai.dataprofile.collector.ValueSampleResult;
import com.dornemex.abi.ai.dataprofile.constant.DataProfileProperties;
import com.dornemex.abi.ai.dataprofile.dao.DataProfileDao;
import com.dornemex.abi.ai.dataprofile.llm.DataProfileLlmClient;
import com.dornemex.abi.ai.dataprofile.model.DataProfileRecord;
import com.dornemex.abi.ai.dataprofile.model.DataProfileStatus;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableConfig;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableRecord;
import com.dornemex.abi.ai.dataprofile.model.profile.DataProfileFacts;
import com.dornemex.abi.ai.dataprofile.model.profile.FieldDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.MetricOverview;
import com.dornemex.abi.ai.dataprofile.model.profile.MetricProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.RelationDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.TableDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.TableDataProfileFacts;
import com.dornemex.abi.ai.dataprofile.model.profile.ThemeDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.ThemeTableIndex;
import com.dornemex.abi.ai.dataprofile.prompt.DataProfilePromptTemplate;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.lock.IResourceLock;
import com.dornemex.abi.common.lock.ResourceLockFactory;
import com.dornemex.abi.common.lock.model.ResourceLockResult;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.table.dao.impl.CalcFieldDaoImpl;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据画像领域方法。
 */
public class DataProfileDomain {

    private static final String SCHEMA_VERSION = "2.0";

    private static final String AI_BUILD_LOCK_GROUP = "AI_DATA_PROFILE_BUILD";

    private static final int MAX_RELATION_CANDIDATES = 50;

    private static final Set<String> VALUE_NATURE_ENUMS = new HashSet<>(Arrays.asList(
            "transaction_value", "period_value", "cumulative_value", "snapshot_value", "ratio_value", "unknown"));
    private static final Set<String> TIME_SCOPE_ENUMS = new HashSet<>(Arrays.asList(
            "per_record", "current_period", "cumulative_to_date", "as_of_time", "not_time_related", "unknown"));
    private static final Set<String> ADDITIVITY_ENUMS = new HashSet<>(Arrays.asList(
            "additive", "semi_additive", "non_additive", "unknown"));

    private final IDBExecutor dbExecutor;

    private final UserContext userContext;

    private final DataProfileDao dataProfileDao;

    public DataProfileDomain(IDBExecutor dbExecutor, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.dataProfileDao = new DataProfileDao(dbExecutor);
    }

    /**
     * 加载主题级数据画像索引。
     */
    public static DataProfileIndex loadProfileIndex(IDBExecutor dbExecutor, String subjectId) {
        return DataProfileIndex.load(dbExecutor, subjectId);
    }

    /**
     * 异步构建主题数据画像。
     */
    public Map<String, Object> buildDataProfileAsync(String subjectId) {
        BuildValidationResult validation = validateBuildDataProfileRequest(subjectId);
        if (!validation.isPassed()) {
            LogUtil.warn("数据画像异步构建校验未通过，subjectId=" + subjectId + "，reason=" + validation.getMessage());
            return buildRejectedResponse(subjectId, validation.getCurrent(), validation.getMessage());
        }
        DataProfileRecord current = validation.getCurrent();
        if (current != null && current.getStatus() == DataProfileStatus.BUILDING.getCode()) {
            return statusResponse(current);
        }
        IResourceLock buildLock = createBuildLock();
        String buildLockKey = buildLockKey(subjectId);
        ResourceLockResult lockResult = buildLock.lock(buildLockKey);
        if (!isLockAcquired(lockResult)) {
            return buildingResponse(subjectId);
        }
        dataProfileDao.ensureBuilding(subjectId);

        UserContext asyncUserContext = this.userContext;
        try {
            ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_LONG_TIME_TASK_HANDLER, () -> {
                try {
                    buildDataProfile(subjectId);
                } catch (Exception e) {
                    LogUtil.error("数据画像异步构建失败，subjectId=" + subjectId, e);
                    markBuildFailed(subjectId, e);
                } finally {
                    releaseBuildLock(buildLock, buildLockKey, subjectId);
                }
                return null;
            }, asyncUserContext);
        } catch (RuntimeException e) {
            releaseBuildLock(buildLock, buildLockKey, subjectId);
            markBuildFailed(subjectId, e);
            throw e;
        }

        return statusResponse(dataProfileDao.findBySubjectId(subjectId));
    }

    /**
     * 同步构建主题数据画像。
     */
    public Map<String, Object> buildDataProfileSync(String subjectId) {
        BuildValidationResult validation = validateBuildDataProfileRequest(subjectId);
        if (!validation.isPassed()) {
            LogUtil.warn("数据画像同步构建校验未通过，subjectId=" + subjectId + "，reason=" + validation.getMessage());
            return buildRejectedResponse(subjectId, validation.getCurrent(), validation.getMessage());
        }
        DataProfileRecord current = validation.getCurrent();
        if (current != null && current.getStatus() == DataProfileStatus.BUILDING.getCode()) {
            return statusResponse(current);
        }
        dataProfileDao.ensureBuilding(subjectId);
        try {
            buildDataProfile(subjectId);
        } catch (Exception e) {
            LogUtil.error("数据画像同步构建失败，subjectId=" + subjectId, e);
            dataProfileDao.markFailed(subjectId, sanitize(e.getMessage()));
            throw e;
        }
        return statusResponse(dataProfileDao.findBySubjectId(subjectId));
    }

    private BuildValidationResult validateBuildDataProfileRequest(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            return BuildValidationResult.rejected(null, "subjectId不能为空");
        }
        DataProfileRecord current = dataProfileDao.findBySubjectId(subjectId);
        if (current != null && current.getStatus() == DataProfileStatus.BUILDING.getCode()) {
            return BuildValidationResult.passed(current);
        }

        List<DataProfileTableConfig> enabledTables = queryEnabledTableConfigs(subjectId);
        List<String> resourceIds = collectEnabledResourceIds(enabledTables);
        if (resourceIds.isEmpty()) {
            return BuildValidationResult.rejected(current, "主题启用AI表配置缺少资源ID，无法建立数据画像");
        }
        Map<String, Date> tableFileTimes = dataProfileDao.queryDataTableFileModifiedTimes(resourceIds);
        String syncError = validateDuckDbSyncFinished(enabledTables, tableFileTimes);
        if (!StringUtils.isBlank(syncError)) {
            return BuildValidationResult.rejected(current, syncError);
        }
        String rebuildError = validateProfileNeedsRebuild(current, tableFileTimes);
        if (!StringUtils.isBlank(rebuildError)) {
            return BuildValidationResult.rejected(current, rebuildError);
        }
        return BuildValidationResult.passed(current);
    }

    private List<DataProfileTableConfig> queryEnabledTableConfigs(String subjectId) {
        // 双向校验在此实现：AI 表配置（启用）与 T_ABI_DATA_TABLE 物化结果
        // 必须同时满足，才纳入数据画像构建。
        // 1) AI 表配置 -> insertion 顺序保留。
        List<DataProfileTableConfig> tableConfigs = dataProfileDao.queryTableConfigs(subjectId);
        Map<String, DataProfileTableConfig> merged = new LinkedHashMap<>();
        Set<String> mergedAnalysisTableIds = new HashSet<>();
        if (tableConfigs != null) {
            for (DataProfileTableConfig tableConfig : tableConfigs) {
                if (tableConfig == null || !tableConfig.isEnabled()) {
                    continue;
                }
                String key = buildTableConfigKey(tableConfig);
                if (key == null || merged.containsKey(key)) {
                    continue;
                }
                merged.put(key, tableConfig);
                if (tableConfig.isAnalysisTable() && !StringUtils.isBlank(tableConfig.getTableId())) {
                    mergedAnalysisTableIds.add(tableConfig.getTableId());
                }
            }
        }
        // 2) 物化分析表双向校验。查询返回 null 时打 WARN 并跳过校验（不阻断构建）；
        //    返回空集时全部分析表配置项都会被过滤。
        List<DataProfileTableConfig> materializedAnalysisTables =
                dataProfileDao.queryMaterializedAnalysisTables(subjectId);
        if (materializedAnalysisTables == null) {
            LogUtil.warn("数据画像跳过分析表双向校验：物化分析表查询返回 null，subjectId=" + subjectId);
        } else {
            Set<String> materializedAnalysisTableIds = new HashSet<>();
            for (DataProfileTableConfig analysisTable : materializedAnalysisTables) {
                if (analysisTable == null || StringUtils.isBlank(analysisTable.getTableId())) {
                    continue;
                }
                String tableId = analysisTable.getTableId();
                materializedAnalysisTableIds.add(tableId);
                if (!mergedAnalysisTableIds.contains(tableId)) {
                    // A) 有物化无配置 -> 不进入构建，打 WARN。
                    LogUtil.warn("数据画像忽略分析表：AI 表配置未同步，subjectId=" + subjectId
                            + "，tableId=" + tableId
                            + "，tableName=" + analysisTable.getResourceName());
                }
            }
            // B) 有配置无物化 -> 从 merged 中剔除。
            Iterator<Map.Entry<String, DataProfileTableConfig>> iterator = merged.entrySet().iterator();
            while (iterator.hasNext()) {
                DataProfileTableConfig config = iterator.next().getValue();
                if (config == null || !config.isAnalysisTable()) {
                    continue;
                }
                if (!materializedAnalysisTableIds.contains(config.getTableId())) {
                    LogUtil.warn("数据画像忽略分析表：T_ABI_DATA_TABLE 未物化，subjectId="
                            + subjectId + "，tableId=" + config.getTableId()
                            + "，tableName=" + config.getResourceName());
                    iterator.remove();
                }
            }
        }

        if (merged.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * 构造启用表去重 key：tableId + 子表名；tableId 为空时返回 null。
     */
    private String buildTableConfigKey(DataProfileTableConfig config) {
        String tableId = config.getTableId();
        if (StringUtils.isBlank(tableId)) {
            return null;
        }
        String subTableName = config.getSubTableName();
        return tableId + "|" + (subTableName == null ? "" : subTableName);
    }

    private List<String> collectEnabledResourceIds(List<DataProfileTableConfig> enabledTables) {
        Set<String> resourceIds = new LinkedHashSet<>();
        for (DataProfileTableConfig table : enabledTables) {
            String resourceId = table.getTableId();
            if (!StringUtils.isBlank(resourceId)) {
                resourceIds.add(resourceId);
            }
        }
        return new ArrayList<>(resourceIds);
    }

    private String validateDuckDbSyncFinished(List<DataProfileTableConfig> enabledTables, Map<String, Date> tableFileTimes) {
        List<String> unsyncedTables = new ArrayList<>();
        Set<String> checkedResourceIds = new LinkedHashSet<>();
        for (DataProfileTableConfig table : enabledTables) {
            String resourceId = table.getTableId();
            if (StringUtils.isBlank(resourceId) || checkedResourceIds.contains(resourceId)) {
                continue;
            }
            checkedResourceIds.add(resourceId);
            if (tableFileTimes == null || !tableFileTimes.containsKey(resourceId)) {
                unsyncedTables.add(firstNotBlank(table.getDisplayName(), resourceId));
            }
        }
        if (!unsyncedTables.isEmpty()) {
            return "启用表数据尚未同步到DuckDB，无法建立数据画像：" + joinNames(unsyncedTables);
        }
        return null;
    }

    private String validateProfileNeedsRebuild(DataProfileRecord current, Map<String, Date> tableFileTimes) {
        if (current == null || current.getStatus() != DataProfileStatus.SUCCESS.getCode() || current.getModifiedTime() == null) {
            return null;
        }
        Date latestFileTime = latestDate(tableFileTimes);
        if (latestFileTime != null && !latestFileTime.after(current.getModifiedTime())) {
            return "主题表结构或数据未更新，无需重复建立数据画像";
        }
        return null;
    }

    private Date latestDate(Map<String, Date> tableFileTimes) {
        Date latest = null;
        if (tableFileTimes == null) {
            return null;
        }
        for (Date date : tableFileTimes.values()) {
            if (date != null && (latest == null || date.after(latest))) {
                latest = date;
            }
        }
        return latest;
    }

    private String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; names != null && i < names.size(); i++) {
            if (i > 0) {
                sb.append("、");
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * 查询主题数据画像。
     */
    public Map<String, Object> queryDataProfile(Map<String, Object> params) {
        String subjectId = stringValue(params.get("subjectId"));
        if (StringUtils.isBlank(subjectId)) {
            throw new IllegalArgumentException("subjectId不能为空");
        }
        String queryType = stringValue(params.get("queryType"));
        if (StringUtils.isBlank(queryType)) {
            queryType = "theme";
        }
        String tableName = stringValue(params.get("tableName"));
        String fieldName = stringValue(params.get("fieldName"));
        String keyword = stringValue(params.get("keyword"));

        DataProfileRecord profile = dataProfileDao.findBySubjectId(subjectId);
        if (profile == null) {
            return notBuiltResponse();
        }
        if (profile.getStatus() != DataProfileStatus.SUCCESS.getCode()) {
            return statusOnlyResponse(profile);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", profile.getStatus());
        result.put("statusText", DataProfileStatus.of(profile.getStatus()).getText());

        if ("full".equalsIgnoreCase(queryType)) {
            result.put("data", buildFullProfile(subjectId, profile));
            return result;
        }
        if ("table".equalsIgnoreCase(queryType)) {
            result.put("data", queryTable(subjectId, tableName, keyword));
            return result;
        }
        if ("field".equalsIgnoreCase(queryType)) {
            result.put("data", queryField(subjectId, tableName, fieldName, keyword));
            return result;
        }
        if ("metric".equalsIgnoreCase(queryType) || "calcMetric".equalsIgnoreCase(queryType)) {
            result.put("data", queryMetric(subjectId, tableName, keyword));
            return result;
        }
        if ("relation".equalsIgnoreCase(queryType)) {
            result.put("data", filterProfileList(profile.getRelationProfile(), RelationDataProfile.class, keyword));
            return result;
        }
        Map<String, Object> theme = new LinkedHashMap<>();
        theme.put("theme", parseProfileObject(profile.getThemeProfile(), ThemeDataProfile.class));
        theme.put("relationships", parseProfileList(profile.getRelationProfile(), RelationDataProfile.class));
        result.put("data", theme);
        return result;
    }

    /**
     * 构建当前主题的轻量画像状态。
     */
    public Map<String, Object> getStatus(String subjectId) {
        DataProfileRecord record = dataProfileDao.findBySubjectId(subjectId);
        if (record == null) {
            return notBuiltResponse();
        }
        return statusResponse(record);
    }

    /**
     * 只返回主题索引和关联索引，避免按需查询时把全表画像一次性带入上下文。
     */
    public Map<String, Object> queryThemeAndRelationProfile(String subjectId) {
        if (StringUtils.isBlank(subjectId)) {
            throw new IllegalArgumentException("subjectId不能为空");
        }
        DataProfileRecord profile = dataProfileDao.findBySubjectId(subjectId);
        if (profile == null) {
            return notBuiltResponse();
        }
        if (profile.getStatus() != DataProfileStatus.SUCCESS.getCode()) {
            return statusOnlyResponse(profile);
        }
        Map<String, Object> result = statusResponse(profile);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("theme", parseProfileObject(profile.getThemeProfile(), ThemeDataProfile.class));
        data.put("relationships", parseProfileList(profile.getRelationProfile(), RelationDataProfile.class));
        result.put("data", data);
        return result;
    }

    /**
     * 按表名批量查询画像，单次缺失不影响已命中表。
     */
    public Map<String, Object> queryTableProfiles(String subjectId, List<String> tableNames) {
        if (StringUtils.isBlank(subjectId)) {
            throw new IllegalArgumentException("subjectId不能为空");
        }
        if (tableNames == null || tableNames.isEmpty()) {
            throw new IllegalArgumentException("tableNames不能为空");
        }
        DataProfileRecord profile = dataProfileDao.findBySubjectId(subjectId);
        if (profile == null) {
            return notBuiltResponse();
        }
        if (profile.getStatus() != DataProfileStatus.SUCCESS.getCode()) {
            return statusOnlyResponse(profile);
        }
        List<DataProfileTableRecord> matchedTables = dataProfileDao.findTables(subjectId, tableNames);
        Map<String, DataProfileTableRecord> lookup = new HashMap<>();
        for (DataProfileTableRecord record : matchedTables) {
            if (!StringUtils.isBlank(record.getTableName())) {
                lookup.putIfAbsent(record.getTableName(), record);
            }
        }
        List<Object> tables = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        for (String tableName : tableNames) {
            if (StringUtils.isBlank(tableName) || !visited.add(tableName)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tableName", tableName);
            DataProfileTableRecord table = lookup.get(tableName);
            if (table == null) {
                item.put("found", false);
                item.put("error", "该主题下未找到对应表画像");
            } else {
                item.put("found", true);
                item.putAll(tableToMap(table));
            }
            tables.add(item);
        }
        Map<String, Object> result = statusResponse(profile);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tables", tables);
        result.put("data", data);
        return result;
    }

    /**
     * 测试数据画像专用 LLM 连通性。
     */
    public Map<String, Object> testLlmConnection() {
        long start = System.currentTimeMillis();
        DataProfileLlmClient client = DataProfileLlmClient.fromOpenCodeEmbeddedConfig();
        LogUtil.info("数据画像LLM连通性测试开始，model=" + client.getModel()
                + ", requestModel=" + client.getRequestModel()
                + ", endpoint=" + client.getEndpoint());
        String content = client.ping();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("model", client.getModel());
        result.put("requestModel", client.getRequestModel());
        result.put("endpoint", client.getEndpoint());
        result.put("elapsedMs", elapsed(start));
        result.put("content", content);
        LogUtil.info("数据画像LLM连通性测试完成，elapsedMs=" + elapsed(start) + ", content=" + content);
        return result;
    }

    private void buildDataProfile(String subjectId) {
        long buildStart = System.currentTimeMillis();
        LogUtil.info("数据画像构建开始，subjectId=" + subjectId);

        long stepStart = System.currentTimeMillis();
        DataProfileLlmClient client = DataProfileLlmClient.fromOpenCodeEmbeddedConfig();
        LogUtil.info("数据画像LLM客户端解析完成，subjectId=" + subjectId
                + ", model=" + client.getModel()
                + ", requestModel=" + client.getRequestModel()
                + ", endpoint=" + client.getEndpoint()
                + ", connectTimeoutMs=" + client.getConnectTimeoutMs()
                + ", readTimeoutMs=" + client.getReadTimeoutMs()
                + ", elapsedMs=" + elapsed(stepStart));

        stepStart = System.currentTimeMillis();
        DataProfileFacts facts = collectProfileFacts(subjectId);
        LogUtil.info("数据画像事实采集完成，subjectId=" + subjectId
                + ", tableCount=" + safeTableCount(facts)
                + ", fieldCount=" + countFields(facts)
                + ", aliasFieldCount=" + countFieldsWithAliases(facts)
                + ", bizSemanticFieldCount=" + countFieldsWithBizSemantic(facts)
                + ", relatedFieldCount=" + countFieldsWithRelations(facts)
                + ", elapsedMs=" + elapsed(stepStart));

        String systemPrompt = systemPrompt();
        stepStart = System.currentTimeMillis();
        JSONArray aiTables = buildTableAiProfiles(client, systemPrompt, facts);
        LogUtil.info("数据画像表级LLM分析完成，subjectId=" + subjectId
                + ", aiTables=" + size(aiTables)
                + ", elapsedMs=" + elapsed(stepStart));

        stepStart = System.currentTimeMillis();
        List<DataProfileTableRecord> tables = buildTableRecords(subjectId, facts.getTables(), aiTables);
        LogUtil.info("数据画像合并完成，subjectId=" + subjectId
                + ", tableRecordCount=" + (tables == null ? 0 : tables.size())
                + ", elapsedMs=" + elapsed(stepStart));

        stepStart = System.currentTimeMillis();
        JSONObject themeAiResult = buildThemeAiProfile(client, systemPrompt, facts, tables);
        ThemeDataProfile themeProfile = mergeThemeProfile(facts, themeAiResult);
        List<RelationDataProfile> relationProfile = buildRelationProfiles(themeAiResult.getJSONArray("relationships"));
        LogUtil.info("数据画像主题级LLM汇总完成，subjectId=" + subjectId
                + ", relationCount=" + (relationProfile == null ? 0 : relationProfile.size())
                + ", elapsedMs=" + elapsed(stepStart));
        stepStart = System.currentTimeMillis();
        dataProfileDao.markSuccess(subjectId, themeProfile.toJsonString(), jsonString(relationProfile), tables);
        LogUtil.info("数据画像保存完成，subjectId=" + subjectId
                + ", elapsedMs=" + elapsed(stepStart)
                + ", totalElapsedMs=" + elapsed(buildStart));
    }

    private DataProfileFacts collectProfileFacts(String subjectId) {
        DataProfileFacts facts = new DataProfileFacts(SCHEMA_VERSION);
        String[] subjectInfo = dataProfileDao.querySubjectNameAndDescription(subjectId);
        facts.setSubjectId(subjectId);
        facts.setSubjectName(subjectInfo[0]);
        facts.setSubjectDescription(subjectInfo[1]);
        facts.setGeneratedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // 1) 复用共享的 enabled-table 查询：启用 + 物化双向校验统一由
        //    queryEnabledTableConfigs 处理，画像采集直接消费这一份启用表集合。
        List<DataProfileTableConfig> enabledTables = queryEnabledTableConfigs(subjectId);

        // 2) 元数据采集委托给独立 collector。
        DataProfileMetadataCollector metadataCollector = new DataProfileMetadataCollector(dbExecutor);
        DataProfileMetadataCollector.CollectResult collectResult = metadataCollector.collect(subjectId, enabledTables);
        List<TableDataProfileFacts> tables = collectResult.getTables();
        facts.setExplicitRelations(collectResult.getExplicitRelations());

        // 3) 后处理：合并计算字段 / 样本 / 统计仍保留在 domain，依赖 dbExecutor 做查询。
        DataProfileValueSampleCollector valueSampleCollector = new DataProfileValueSampleCollector(dbExecutor);
        DataProfileFieldStatsCollector fieldStatsCollector = new DataProfileFieldStatsCollector(dbExecutor);
        Map<String, List<CalcField>> calcFieldsCache = new HashMap<String, List<CalcField>>();
        for (TableDataProfileFacts tableProfile : tables) {
            List<FieldDataProfile> columns = tableProfile.getColumns();
            mergeCalcFieldFacts(tableProfile, columns, queryCalcFields(tableProfile.getTableId(), calcFieldsCache));
            fillValueSamples(tableProfile, columns, valueSampleCollector);
            fillFieldStats(tableProfile, columns, fieldStatsCollector);
            tableProfile.setFieldCount(columns.size());
            tableProfile.setColumns(columns);
        }
        facts.setTableCount(tables.size());
        facts.setTables(tables);
        return facts;
    }

    private void fillValueSamples(TableDataProfile table,
                                  List<FieldDataProfile> columns,
                                  DataProfileValueSampleCollector valueSampleCollector) {
        List<String> fieldNames = collectValueSampleFieldNames(columns);
        if (fieldNames.isEmpty()) {
            return;
        }
        Map<String, ValueSampleResult> sampleResults = valueSampleCollector.collect(table.getTableId(), table.getSubentityName(), fieldNames);
        for (FieldDataProfile column : columns) {
            ValueSampleResult sampleResult = sampleResults.get(column.getFieldName());
            if (sampleResult == null) {
                continue;
            }
            column.setValueSamples(jsonArray(sampleResult.getValueSamples()));
        }
    }

    private List<String> collectValueSampleFieldNames(List<FieldDataProfile> columns) {
        List<String> fieldNames = new ArrayList<String>();
        for (FieldDataProfile column : columns) {
            if (column == null || StringUtils.isBlank(column.getFieldName())) {
                continue;
            }
            // 计算字段是表达式，不是物理列，无法直接采样，排除。
            if (Boolean.TRUE.equals(column.getIsCalculated())) {
                continue;
            }
            fieldNames.add(column.getFieldName());
        }
        return fieldNames;
    }

    /**
     * 按字段类型把物理列分为时间、数值、文本三组采集统计，并把结果合并进各字段的 stats。
     */
    private void fillFieldStats(TableDataProfile table,
                                List<FieldDataProfile> columns,
                                DataProfileFieldStatsCollector fieldStatsCollector) {
        List<String> textFields = new ArrayList<String>();
        List<String> numericFields = new ArrayList<String>();
        List<String> timeFields = new ArrayList<String>();
        for (FieldDataProfile column : columns) {
            if (column == null || StringUtils.isBlank(column.getFieldName())) {
                continue;
            }
            // 计算字段是表达式，不是物理列，排除。
            if (Boolean.TRUE.equals(column.getIsCalculated())) {
                continue;
            }
            String dataType = column.getDataType() == null ? "" : String.valueOf(column.getDataType());
            if (isTimeDataType(dataType)) {
                timeFields.add(column.getFieldName());
            } else if (isNumericDataType(dataType)) {
                numericFields.add(column.getFieldName());
            } else {
                // dataType 为 null 或其他无法识别的类型都归为文本列，保证字段不丢失统计采样。
                textFields.add(column.getFieldName());
            }
        }
        Map<String, FieldStatsResult> statsResults = fieldStatsCollector.collect(table.getTableId(),
                table.getSubentityName(), textFields, numericFields, timeFields);
        for (FieldDataProfile column : columns) {
            FieldStatsResult stats = statsResults.get(column.getFieldName());
            if (stats == null) {
                continue;
            }
            JSONObject statsJson = column.getStats();
            if (stats.getDistinctCount() != null) {
                statsJson.put("distinctCount", stats.getDistinctCount());
            }
            if (!StringUtils.isBlank(stats.getMin())) {
                statsJson.put("min", stats.getMin());
            }
            if (!StringUtils.isBlank(stats.getMax())) {
                statsJson.put("max", stats.getMax());
            }
            if (!StringUtils.isBlank(stats.getMinTime())) {
                statsJson.put("minTime", stats.getMinTime());
            }
            if (!StringUtils.isBlank(stats.getMaxTime())) {
                statsJson.put("maxTime", stats.getMaxTime());
            }
            if (!StringUtils.isBlank(stats.getTimeGrain())) {
                statsJson.put("timeGrain", stats.getTimeGrain());
            }
            column.setStats(statsJson);
        }
    }

    private static boolean isTimeDataType(String dataType) {
        return "DATE".equalsIgnoreCase(dataType)
                || "DATETIME".equalsIgnoreCase(dataType);
    }

    private static boolean isNumericDataType(String dataType) {
        return "NUMBER".equalsIgnoreCase(dataType)
                || "INT".equalsIgnoreCase(dataType);
    }

    private void mergeCalcFieldFacts(TableDataProfile table,
                                     List<FieldDataProfile> columns,
                                     List<CalcField> calcFields) {
        if (calcFields == null || calcFields.isEmpty()) {
            return;
        }
        Map<String, FieldDataProfile> columnMap = new LinkedHashMap<String, FieldDataProfile>();
        for (FieldDataProfile column : columns) {
            columnMap.put(column.getFieldName(), column);
        }
        for (CalcField calcField : calcFields) {
            if (!isSameSubTable(table.getSubentityName(), calcField.getSubTableName())) {
                continue;
            }
            String fieldName = calcField.getName();
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            FieldDataProfile column = columnMap.get(fieldName);
            if (column == null) {
                column = new FieldDataProfile();
                column.setTableId(table.getTableId());
                column.setFieldId(fieldName);
                column.setFieldName(fieldName);
                column.setDisplayName(fieldName);
                column.setDataType(calcField.getType() == null ? null : calcField.getType().name());
                column.setAliases(new JSONArray());
                column.setRelatedFieldIds(new JSONArray());
                columns.add(column);
                columnMap.put(fieldName, column);
            }
            column.setIsCalculated(true);
            column.setIsMetric(true);
            column.setFormula(calcField.getFormula());
            // 业务语义缺失时置为空串。
            if (StringUtils.isBlank(column.getBizSemantic())) {
                column.setBizSemantic("");
            }
            column.setNumFormat(calcField.getNumFormat());
            column.setSource("USER_CONFIG");
            column.setMetricProfile(buildMetricProfile(calcField));
        }
    }

    private List<CalcField> queryCalcFields(String tableId,
                                            Map<String, List<CalcField>> calcFieldsCache) {
        if (StringUtils.isBlank(tableId)) {
            return Collections.emptyList();
        }
        if (calcFieldsCache.containsKey(tableId)) {
            return calcFieldsCache.get(tableId);
        }
        try {
            List<CalcField> calcFields = new CalcFieldDaoImpl(dbExecutor).queryByResourceId(tableId);
            if (calcFields == null) {
                calcFields = Collections.emptyList();
            }
            calcFieldsCache.put(tableId, calcFields);
            return calcFields;
        } catch (Exception e) {
            throw new RuntimeException("查询计算字段失败，tableId=" + tableId, e);
        }
    }

    private MetricProfile buildMetricProfile(CalcField calcField) {
        MetricProfile metric = new MetricProfile();
        metric.setFormula(calcField.getFormula());
        metric.setBizDesc(calcField.getBizDesc());
        metric.setNumFormat(calcField.getNumFormat());
        metric.setSourceFieldRefs(parseSourceFieldRefs(calcField.getFormula()));
        return metric;
    }

    /**
     * 从计算字段公式中提取 [字段名] 形式的源字段引用。
     */
    private static final Pattern SOURCE_FIELD_REF_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    private List<MetricProfile.MetricSourceFieldRef> parseSourceFieldRefs(String formula) {
        List<MetricProfile.MetricSourceFieldRef> refs = new ArrayList<>();
        if (StringUtils.isBlank(formula)) {
            return refs;
        }
        try {
            Matcher m = SOURCE_FIELD_REF_PATTERN.matcher(formula);
            while (m.find()) {
                refs.add(new MetricProfile.MetricSourceFieldRef(m.group(1)));
            }
        } catch (Exception e) {
            LogUtil.warn("数据画像计算字段公式解析源字段引用失败，formula=" + formula + "，error=" + e.getMessage());
        }
        return refs;
    }

    private String systemPrompt() {
        return DataProfilePromptTemplate.systemPrompt(SCHEMA_VERSION);
    }

    private String tableGenerationPrompt(JSONObject tableFacts) {
        return DataProfilePromptTemplate.tableGenerationPrompt(SCHEMA_VERSION, jsonString(tableFacts));
    }

    private String themeSummaryPrompt(JSONObject summaryFacts) {
        return DataProfilePromptTemplate.themeSummaryPrompt(SCHEMA_VERSION, jsonString(summaryFacts));
    }

    /**
     * 并发构建表级 LLM 画像，并发度/重试来源于数据画像常量（{@link DataProfileProperties}）。
     * <ol>
     *   <li>{@link Semaphore} 限制同时在飞中的表数量到并发度，避免一次性压垮 LLM 后端。</li>
     *   <li>整体耗时预算为 totalTimeoutMs（为 0 时不限）；
     *       超过预算 cancel 全部 future 并抛 {@link IllegalStateException}，主线程不再悬空等待。</li>
     *   <li>用户上下文通过 {@link ThreadPoolManage#executeThreadWithContext} 显式捕获并透传，
     *       避免 ThreadLocal 在线程池线程间丢失当前租户/会话。</li>
     * </ol>
     */
    private JSONArray buildTableAiProfiles(DataProfileLlmClient client, String systemPrompt, DataProfileFacts facts) {
        JSONArray aiTables = new JSONArray();
        List<TableDataProfileFacts> tables = facts == null ? null : facts.getTables();
        if (tables == null || tables.isEmpty()) {
            return aiTables;
        }
        int concurrency = Math.max(1, ((Integer) DataProfileProperties.TABLE_PROFILE_BUILD_CONCURRENCY.getProperty()).intValue());
        int retryTimes = Math.max(0, ((Integer) DataProfileProperties.TABLE_PROFILE_BUILD_RETRY_TIMES.getProperty()).intValue());
        long retryBackoffMs = Math.max(0L, ((Integer) DataProfileProperties.TABLE_PROFILE_BUILD_RETRY_BACKOFF_MS.getProperty()).longValue());
        long totalTimeoutMs = Math.max(0L, ((Integer) DataProfileProperties.TABLE_PROFILE_BUILD_TOTAL_TIMEOUT_MS.getProperty()).longValue());
        int size = tables.size();
        JSONObject[] results = new JSONObject[size];
        Throwable[] errors = new Throwable[size];
        Semaphore limiter = new Semaphore(concurrency);
        UserContext userContext = UserContext.getCurrent();
        List<Future<?>> futures = new ArrayList<>(size);
        long parallelStart = System.currentTimeMillis();
        long deadlineMs = totalTimeoutMs > 0 ? parallelStart + totalTimeoutMs : 0L;
        LogUtil.info("数据画像表级LLM并行调度开始，subjectId=" + facts.getSubjectId()
                + ", tableTotal=" + size
                + ", concurrency=" + concurrency
                + ", retryTimes=" + retryTimes
                + ", retryBackoffMs=" + retryBackoffMs
                + ", totalTimeoutMs=" + totalTimeoutMs);
        for (int i = 0; i < size; i++) {
            int idx = i;
            TableDataProfileFacts table = tables.get(i);
            if (table == null) {
                continue;
            }
            try {
                if (deadlineMs == 0L) {
                    limiter.acquire();
                } else {
                    long remainingMs = deadlineMs - System.currentTimeMillis();
                    if (remainingMs <= 0 || !limiter.tryAcquire(remainingMs, TimeUnit.MILLISECONDS)) {
                        cancelPendingFutures(futures);
                        LogUtil.warn("数据画像表级LLM任务提交阶段超时，subjectId=" + facts.getSubjectId()
                                + ", submittedTotal=" + futures.size() + "/" + size
                                + ", totalTimeoutMs=" + totalTimeoutMs
                                + ", elapsedMs=" + elapsed(parallelStart));
                        throw new IllegalStateException("数据画像表级LLM任务提交阶段超时（" + totalTimeoutMs + "ms）");
                    }
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                cancelPendingFutures(futures);
                throw new IllegalStateException("数据画像表级LLM任务提交被中断", ie);
            }
            Future<?> future;
            try {
                future = ThreadPoolManage.executeThreadWithContext(
                        ThreadPoolManage.ABIThreadPoolName.ABI_DATA_PROFILE_TASK_HANDLER,
                        () -> {
                            try {
                                results[idx] = invokeTableAiProfileWithRetry(
                                        client, systemPrompt, facts, table,
                                        retryTimes, retryBackoffMs, limiter);
                            } catch (Throwable t) {
                                errors[idx] = t;
                                LogUtil.warn("数据画像单表LLM失败，subjectId=" + facts.getSubjectId()
                                        + ", tableName=" + table.getDisplayName()
                                        + ", error=" + t.getMessage());
                            } finally {
                                limiter.release();
                            }
                            return null;
                        },
                        userContext);
            } catch (RuntimeException submitErr) {
                // 提交失败时归还许可证，再把异常抛回主线程。
                limiter.release();
                cancelPendingFutures(futures);
                throw submitErr;
            }
            futures.add(future);
        }
        for (Future<?> f : futures) {
            try {
                if (deadlineMs == 0L) {
                    f.get();
                } else {
                    long remainingMs = deadlineMs - System.currentTimeMillis();
                    if (remainingMs <= 0) {
                        throw new TimeoutException("画像并行构建整体超时预算已耗尽");
                    }
                    f.get(remainingMs, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancelPendingFutures(futures);
                throw new IllegalStateException("数据画像表级LLM并行任务被中断", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                cancelPendingFutures(futures);
                throw new IllegalStateException("数据画像表级LLM并行任务异常: " + cause.getMessage(), cause);
            } catch (TimeoutException e) {
                cancelPendingFutures(futures);
                LogUtil.warn("数据画像表级LLM并行任务超时，subjectId=" + facts.getSubjectId()
                        + ", tableTotal=" + size
                        + ", totalTimeoutMs=" + totalTimeoutMs
                        + ", elapsedMs=" + elapsed(parallelStart));
                throw new IllegalStateException("数据画像表级LLM并行构建超时（" + totalTimeoutMs + "ms）", e);
            }
        }
        for (int i = 0; i < size; i++) {
            if (errors[i] != null) {
                Throwable t = errors[i];
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new IllegalStateException("数据画像单表LLM失败", t);
            }
        }
        for (int i = 0; i < size; i++) {
            if (results[i] != null) {
                aiTables.add(results[i]);
            }
        }
        LogUtil.info("数据画像表级LLM并行调度完成，subjectId=" + facts.getSubjectId()
                + ", tableTotal=" + size
                + ", aiTables=" + aiTables.size()
                + ", elapsedMs=" + elapsed(parallelStart));
        return aiTables;
    }

    /**
     * 取消所有未完成的 future，已完成的不受影响（cancel(true) 会中断运行中的任务）。
     */
    private static void cancelPendingFutures(List<Future<?>> futures) {
        if (futures == null || futures.isEmpty()) {
            return;
        }
        for (Future<?> f : futures) {
            if (f != null && !f.isDone()) {
                f.cancel(true);
            }
        }
    }

    /**
     * 单表 LLM 调用，可选重试：
     * <ul>
     *   <li>attempt=0 时调用一次；</li>
     *   <li>失败再按指数退避（{@code retryBackoffMs * 2^n}）等待后重试；</li>
     *   <li>等待期间暂时释放 limiter，避免占用并发槽阻塞其他表的进度；</li>
     *   <li>最后一次仍失败时抛出最后一次的异常，由 buildTableAiProfiles 统一汇总。</li>
     * </ul>
     */
    private JSONObject invokeTableAiProfileWithRetry(DataProfileLlmClient client,
                                                     String systemPrompt,
                                                     DataProfileFacts facts,
                                                     TableDataProfileFacts table,
                                                     int retryTimes,
                                                     long backoffBaseMs,
                                                     Semaphore limiter) {
        RuntimeException lastError = null;
        for (int attempt = 0; attempt <= retryTimes; attempt++) {
            try {
                if (attempt > 0) {
                    LogUtil.info("数据画像单表LLM重试开始，subjectId=" + facts.getSubjectId()
                            + ", tableName=" + table.getDisplayName()
                            + ", attempt=" + attempt + "/" + retryTimes);
                }
                return invokeTableAiProfile(client, systemPrompt, facts, table);
            } catch (RuntimeException e) {
                lastError = e;
                if (attempt >= retryTimes) {
                    break;
                }
                long waitMs = backoffBaseMs <= 0 ? 0L : backoffBaseMs * (1L << Math.min(attempt, 16));
                LogUtil.warn("数据画像单表LLM失败将重试，subjectId=" + facts.getSubjectId()
                        + ", tableName=" + table.getDisplayName()
                        + ", attempt=" + (attempt + 1) + "/" + (retryTimes + 1)
                        + ", backoffMs=" + waitMs
                        + ", error=" + e.getMessage());
                if (waitMs > 0) {
                    // 等待期间让出许可证，否则会长时间占用并发槽，连累同批次其他表。
                    limiter.release();
                    boolean interrupted = false;
                    try {
                        Thread.sleep(waitMs);
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    }
                    // 重新获取许可证，保证调用方 finally 中的 release() 计数平衡。
                    limiter.acquireUninterruptibly();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("数据画像单表LLM重试等待被中断");
                    }
                }
            }
        }
        throw lastError;
    }

    private JSONObject invokeTableAiProfile(DataProfileLlmClient client,
                                            String systemPrompt,
                                            DataProfileFacts facts,
                                            TableDataProfileFacts table) {
        JSONObject tableFacts = buildTableLlmInput(facts, table);
        String prompt = tableGenerationPrompt(tableFacts);
        LogUtil.info("数据画像单表LLM提示词准备完成，subjectId=" + facts.getSubjectId()
                + ", tableId=" + table.getTableId()
                + ", tableName=" + table.getDisplayName()
                + ", fieldCount=" + safeColumnCount(table)
                + ", systemPromptLength=" + length(systemPrompt)
                + ", promptLength=" + length(prompt)
                + ", factsJsonLength=" + length(jsonString(tableFacts)));
        long start = System.currentTimeMillis();
        LogUtil.info("数据画像单表LLM请求开始，subjectId=" + facts.getSubjectId() + ", tableName=" + table.getDisplayName());
        String response = client.chat(systemPrompt, prompt, "table:" + table.getDisplayName());
        JSONObject aiTable = parseTableAiProfileJson(response, table);
        LogUtil.info("数据画像单表LLM请求完成，subjectId=" + facts.getSubjectId()
                + ", tableName=" + table.getDisplayName()
                + ", responseLength=" + length(response)
                + ", aiColumnCount=" + size(aiTable.getJSONArray("columns"))
                + ", elapsedMs=" + elapsed(start));
        return aiTable;
    }

    private JSONObject buildThemeAiProfile(DataProfileLlmClient client,
                                           String systemPrompt,
                                           DataProfileFacts facts,
                                           List<DataProfileTableRecord> tables) {
        JSONObject summaryFacts = buildThemeSummaryLlmInput(facts, tables);
        String prompt = themeSummaryPrompt(summaryFacts);
        LogUtil.info("数据画像主题汇总LLM提示词准备完成，subjectId=" + facts.getSubjectId()
                + ", tableCount=" + (tables == null ? 0 : tables.size())
                + ", relationshipCandidateCount=" + size(summaryFacts.getJSONArray("relationshipCandidates"))
                + ", systemPromptLength=" + length(systemPrompt)
                + ", promptLength=" + length(prompt)
                + ", factsJsonLength=" + length(jsonString(summaryFacts)));
        long start = System.currentTimeMillis();
        LogUtil.info("数据画像主题汇总LLM请求开始，subjectId=" + facts.getSubjectId());
        String response = client.chat(systemPrompt, prompt, "theme:" + facts.getSubjectId());
        JSONObject aiResult = parseThemeAiProfileJson(response);
        LogUtil.info("数据画像主题汇总LLM请求完成，subjectId=" + facts.getSubjectId()
                + ", responseLength=" + length(response)
                + ", relationshipCount=" + size(aiResult.getJSONArray("relationships"))
                + ", elapsedMs=" + elapsed(start));
        return aiResult;
    }

    private JSONObject parseAiProfileJson(String content) {
        String json = extractJson(content);
        JSONObject root = JSON.parseObject(json);
        if (root == null) {
            throw new IllegalStateException("LLM返回JSON为空");
        }
        if (root.getJSONObject("themeAiProfile") == null) {
            root.put("themeAiProfile", new JSONObject(true));
        }
        if (root.getJSONArray("relationships") == null) {
            root.put("relationships", new JSONArray());
        }
        if (root.getJSONArray("tables") == null) {
            root.put("tables", new JSONArray());
        }
        return root;
    }

    private JSONObject parseTableAiProfileJson(String content, TableDataProfileFacts table) {
        String json = extractJson(content);
        JSONObject root = JSON.parseObject(json);
        if (root == null) {
            throw new IllegalStateException("LLM返回单表画像JSON为空");
        }
        if (root.getJSONObject("table") != null) {
            root = root.getJSONObject("table");
        }
        if (StringUtils.isBlank(root.getString("tableId"))) {
            root.put("tableId", table.getTableId());
        }
        if (StringUtils.isBlank(root.getString("tableName"))) {
            root.put("tableName", table.getTableName());
        }
        JSONObject tableAiProfile = root.getJSONObject("tableAiProfile");
        if (tableAiProfile == null) {
            tableAiProfile = root.getJSONObject("aiProfile");
        }
        root.put("aiProfile", tableAiProfile == null ? new JSONObject(true) : tableAiProfile);
        if (root.getJSONArray("columns") == null) {
            root.put("columns", new JSONArray());
        }
        return root;
    }

    private JSONObject parseThemeAiProfileJson(String content) {
        String json = extractJson(content);
        JSONObject root = JSON.parseObject(json);
        if (root == null) {
            throw new IllegalStateException("LLM返回主题画像JSON为空");
        }
        if (root.getJSONObject("themeAiProfile") == null) {
            root.put("themeAiProfile", new JSONObject(true));
        }
        if (root.getJSONArray("tables") == null) {
            root.put("tables", new JSONArray());
        }
        if (root.getJSONArray("relationships") == null) {
            root.put("relationships", new JSONArray());
        }
        return root;
    }

    private JSONObject buildTableLlmInput(DataProfileFacts facts, TableDataProfileFacts table) {
        JSONObject root = new JSONObject(true);
        JSONObject subject = new JSONObject(true);
        putIfNotBlank(subject, "subjectName", facts.getSubjectName());
        putIfNotBlank(subject, "subjectDescription", facts.getSubjectDescription());
        root.put("subject", subject);

        JSONObject tableJson = new JSONObject(true);
        putIfNotBlank(tableJson, "tableId", table.getTableId());
        putIfNotBlank(tableJson, "tableName", table.getTableName());
        putIfNotBlank(tableJson, "displayName", table.getDisplayName());
        putIfNotBlank(tableJson, "description", table.getDescription());
        putIfNotBlank(tableJson, "resourceType", table.getResourceType());
        putIfNotBlank(tableJson, "subentityName", table.getSubentityName());
        putIfNotNull(tableJson, "rowCount", table.getRowCount());
        putIfNotNull(tableJson, "fieldCount", table.getFieldCount());
        putIfNotBlank(tableJson, "modelRole", table.getModelRole());
        if (table.getSourceTableRefs() != null && !table.getSourceTableRefs().isEmpty()) {
            tableJson.put("sourceTableRefs", JSON.toJSON(table.getSourceTableRefs()));
        }
        root.put("table", tableJson);

        JSONArray columns = new JSONArray();
        List<FieldDataProfile> factColumns = table.getColumns();
        for (int i = 0; factColumns != null && i < factColumns.size(); i++) {
            columns.add(buildColumnLlmInput(factColumns.get(i)));
        }
        root.put("columns", columns);
        return root;
    }

    private JSONObject buildColumnLlmInput(FieldDataProfile column) {
        JSONObject json = new JSONObject(true);
        putIfNotBlank(json, "fieldId", column.getFieldId());
        putIfNotBlank(json, "fieldName", column.getFieldName());
        putIfNotBlank(json, "displayName", column.getDisplayName());
        putIfNotNull(json, "dataType", column.getDataType());
        String fieldRoleHint = inferFieldRoleHint(column);
        putIfNotBlank(json, "fieldRoleHint", fieldRoleHint);
        if (isMetricField(column) && ("measure".equals(fieldRoleHint) || "calculated_measure".equals(fieldRoleHint))) {
            json.put("isMetric", Boolean.TRUE);
        }
        if (Boolean.TRUE.equals(column.getIsCalculated())) {
            json.put("isCalculated", Boolean.TRUE);
        }
        putIfNotBlank(json, "formula", column.getFormula());
        putIfNotBlank(json, "bizSemantic", column.getBizSemantic());
        putIfNotBlank(json, "numFormat", column.getNumFormat());
        putIfNotEmpty(json, "aliases", column.getAliases());
        putIfNotEmpty(json, "relatedFieldIds", column.getRelatedFieldIds());
        putIfNotEmpty(json, "valueSamples", column.getValueSamples());
        putIfNotEmpty(json, "stats", column.getStats());
        if (column.getMetricProfile() != null) {
            json.put("metricProfile", JSON.toJSON(column.getMetricProfile()));
        }
        if (column.getAnalysisField() != null) {
            json.put("analysisField", JSON.toJSON(column.getAnalysisField()));
        }
        return json;
    }

    private JSONObject buildThemeSummaryLlmInput(DataProfileFacts facts, List<DataProfileTableRecord> tableRecords) {
        JSONObject root = new JSONObject(true);
        JSONObject subject = new JSONObject(true);
        putIfNotBlank(subject, "subjectName", facts.getSubjectName());
        putIfNotBlank(subject, "subjectDescription", facts.getSubjectDescription());
        putIfNotNull(subject, "tableCount", facts.getTableCount());
        root.put("subject", subject);

        JSONArray tables = new JSONArray();
        for (int i = 0; tableRecords != null && i < tableRecords.size(); i++) {
            tables.add(buildTableSummary(tableRecords.get(i)));
        }
        root.put("tables", tables);
        root.put("relationshipCandidates", buildRelationshipCandidates(tableRecords));

        List<MetricOverview> metricOverview = buildCalculatedMetricRefs(facts.getTables());
        if (!metricOverview.isEmpty()) {
            root.put("metricOverview", JSON.toJSON(metricOverview));
        }
        return root;
    }

    private JSONObject buildTableSummary(DataProfileTableRecord record) {
        JSONObject summary = new JSONObject(true);
        TableDataProfile table = parseProfileObject(record.getProfile(), TableDataProfile.class);
        if (table == null) {
            putIfNotBlank(summary, "tableId", record.getTableId());
            putIfNotBlank(summary, "tableName", record.getTableName());
            putIfNotBlank(summary, "displayName", record.getDisplayName());
            putIfNotNull(summary, "rowCount", record.getRowCount());
        } else {
            putIfNotBlank(summary, "tableId", table.getTableId());
            putIfNotBlank(summary, "tableName", table.getTableName());
            putIfNotBlank(summary, "displayName", table.getDisplayName());
            putIfNotBlank(summary, "description", table.getDescription());
            putIfNotBlank(summary, "resourceType", table.getResourceType());
            putIfNotNull(summary, "rowCount", table.getRowCount());
            putIfNotNull(summary, "fieldCount", table.getFieldCount());
            putIfNotBlank(summary, "modelRole", table.getModelRole());
            if (table.getSourceTableRefs() != null && !table.getSourceTableRefs().isEmpty()) {
                summary.put("sourceTableRefs", JSON.toJSON(table.getSourceTableRefs()));
            }
            putIfNotEmpty(summary, "aiProfile", copyTableAiProfileSummary(table.getAiProfile()));
        }
        JSONArray columns = new JSONArray();
        List<FieldDataProfile> columnProfiles = parseProfileList(record.getColumnProfile(), FieldDataProfile.class);
        for (FieldDataProfile column : columnProfiles) {
            columns.add(buildColumnSummary(column));
        }
        summary.put("columns", columns);
        return summary;
    }

    private JSONObject buildColumnSummary(FieldDataProfile column) {
        JSONObject summary = new JSONObject(true);
        putIfNotBlank(summary, "fieldId", column.getFieldId());
        putIfNotBlank(summary, "fieldName", column.getFieldName());
        putIfNotBlank(summary, "displayName", column.getDisplayName());
        putIfNotNull(summary, "dataType", column.getDataType());
        putIfNotBlank(summary, "fieldRoleHint", inferFieldRoleHint(column));
        // LLM summary 只保留查询路由需要的指标标记，完整口径留在画像表中。
        if (isMetricQueryField(column)) {
            summary.put("isMetric", Boolean.TRUE);
        }
        if (Boolean.TRUE.equals(column.getIsCalculated())) {
            summary.put("isCalculated", Boolean.TRUE);
        }
        putIfNotBlank(summary, "bizSemantic", column.getBizSemantic());
        putIfNotEmpty(summary, "stats", distinctStats(column.getStats()));
        putIfNotEmpty(summary, "aiProfile", copyColumnAiProfileSummary(column.getAiProfile()));
        return summary;
    }

    private JSONObject copyTableAiProfileSummary(JSONObject aiProfile) {
        JSONObject summary = new JSONObject(true);
        if (aiProfile == null) {
            return summary;
        }
        putIfNotBlank(summary, "description", aiProfile.getString("description"));
        putIfNotBlank(summary, "grain", aiProfile.getString("grain"));
        putIfNotEmpty(summary, "primaryTimeFields", aiProfile.getJSONArray("primaryTimeFields"));
        putIfNotEmpty(summary, "usageHints", aiProfile.getJSONArray("usageHints"));
        putIfNotBlank(summary, "confidence", aiProfile.getString("confidence"));
        return summary;
    }

    private JSONObject copyColumnAiProfileSummary(JSONObject aiProfile) {
        JSONObject summary = new JSONObject(true);
        if (aiProfile == null) {
            return summary;
        }
        putIfNotBlank(summary, "semanticType", aiProfile.getString("semanticType"));
        putIfNotBlank(summary, "description", aiProfile.getString("description"));
        putIfNotBlank(summary, "valueNature", aiProfile.getString("valueNature"));
        putIfNotBlank(summary, "timeScope", aiProfile.getString("timeScope"));
        putIfNotBlank(summary, "additivity", aiProfile.getString("additivity"));
        putIfNotBlank(summary, "aggregationHint", aiProfile.getString("aggregationHint"));
        putIfNotBlank(summary, "snapshotRule", aiProfile.getString("snapshotRule"));
        putIfNotBlank(summary, "confidence", aiProfile.getString("confidence"));
        return summary;
    }

    private JSONObject distinctStats(JSONObject stats) {
        JSONObject summary = new JSONObject(true);
        if (stats == null) {
            return summary;
        }
        // 只带业务统计键，过滤掉 stats 中可能混入的其他键。
        putIfNotNull(summary, "distinctCount", stats.get("distinctCount"));
        putIfNotNull(summary, "min", stats.get("min"));
        putIfNotNull(summary, "max", stats.get("max"));
        putIfNotNull(summary, "minTime", stats.get("minTime"));
        putIfNotNull(summary, "maxTime", stats.get("maxTime"));
        putIfNotBlank(summary, "timeGrain", stats.getString("timeGrain"));
        return summary;
    }

    private JSONArray buildRelationshipCandidates(List<DataProfileTableRecord> tableRecords) {
        Map<String, List<JSONObject>> fieldsByName = new LinkedHashMap<>();
        Set<String> generatedPairs = new LinkedHashSet<>();
        Set<String> suppressedTablePairs = buildSuppressedAnalysisSourcePairs(tableRecords);
        for (int i = 0; tableRecords != null && i < tableRecords.size(); i++) {
            DataProfileTableRecord table = tableRecords.get(i);
            List<FieldDataProfile> columns = parseProfileList(table.getColumnProfile(), FieldDataProfile.class);
            for (FieldDataProfile column : columns) {
                if (!isUsefulRelationCandidate(column)) {
                    continue;
                }
                JSONObject fieldRef = new JSONObject(true);
                putIfNotBlank(fieldRef, "tableId", table.getTableId());
                putIfNotBlank(fieldRef, "tableName", table.getDisplayName());
                putIfNotBlank(fieldRef, "fieldName", column.getFieldName());
                putIfNotNull(fieldRef, "dataType", column.getDataType());
                putIfNotBlank(fieldRef, "semanticType",
                        column.getAiProfile().getString("semanticType"));
                putIfNotEmpty(fieldRef, "valueSamples", column.getValueSamples());
                List<String> matchKeys = relationMatchKeys(column);
                for (String key : matchKeys) {
                    List<JSONObject> fields = fieldsByName.get(key);
                    if (fields == null) {
                        fields = new ArrayList<>();
                        fieldsByName.put(key, fields);
                    }
                    fields.add(fieldRef);
                }
            }
        }
        JSONArray candidates = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> entry : fieldsByName.entrySet()) {
            List<JSONObject> fields = entry.getValue();
            if (fields == null || fields.size() < 2) {
                continue;
            }
            for (int i = 0; i < fields.size(); i++) {
                for (int j = i + 1; j < fields.size(); j++) {
                    JSONObject from = fields.get(i);
                    JSONObject to = fields.get(j);
                    if (String.valueOf(from.get("tableId"))
                            .equals(String.valueOf(to.get("tableId")))) {
                        continue;
                    }
                    String suppressPair = tablePairKey(from.getString("tableId"),
                            to.getString("tableId"));
                    if (suppressedTablePairs.contains(suppressPair)) {
                        continue;
                    }
                    String pairKey = relationCandidatePairKey(from, to);
                    if (generatedPairs.contains(pairKey)) {
                        continue;
                    }
                    generatedPairs.add(pairKey);
                    JSONArray overlapExamples = sampleOverlapExamples(
                            from.getJSONArray("valueSamples"),
                            to.getJSONArray("valueSamples"),
                            3);
                    JSONObject candidate = new JSONObject(true);
                    putIfNotBlank(candidate, "fromTableId", from.getString("tableId"));
                    putIfNotBlank(candidate, "fromTableName", from.getString("tableName"));
                    putIfNotBlank(candidate, "fromField", from.getString("fieldName"));
                    putIfNotBlank(candidate, "toTableId", to.getString("tableId"));
                    putIfNotBlank(candidate, "toTableName", to.getString("tableName"));
                    putIfNotBlank(candidate, "toField", to.getString("fieldName"));
                    candidate.put("matchKey", entry.getKey());
                    candidate.put("sampleOverlapCount", overlapExamples.size());
                    putIfNotEmpty(candidate, "sampleOverlapExamples", overlapExamples);
                    candidate.put("evidence",
                            "字段名或同义词候选：" + entry.getKey() + "；样本重合数：" + overlapExamples.size());
                    candidates.add(candidate);
                    if (candidates.size() >= MAX_RELATION_CANDIDATES) {
                        return candidates;
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * 收集分析表与其源表组成的表对，关联候选召回时据此排除「分析表 ↔ 源表」的候选。
     */
    private Set<String> buildSuppressedAnalysisSourcePairs(List<DataProfileTableRecord> tableRecords) {
        Set<String> suppressed = new LinkedHashSet<>();
        if (tableRecords == null || tableRecords.isEmpty()) {
            return suppressed;
        }
        for (DataProfileTableRecord record : tableRecords) {
            TableDataProfile profile = parseProfileObject(record.getProfile(), TableDataProfile.class);
            if (profile == null || !isAnalysisTableProfile(profile)) {
                continue;
            }
            List<TableDataProfile.SourceTableRef> refs = profile.getSourceTableRefs();
            if (refs == null) {
                continue;
            }
            for (TableDataProfile.SourceTableRef ref : refs) {
                if (ref == null || StringUtils.isBlank(ref.getTableId())) {
                    continue;
                }
                suppressed.add(tablePairKey(profile.getTableId(), ref.getTableId()));
            }
        }
        return suppressed;
    }

    private boolean isAnalysisTableProfile(TableDataProfile profile) {
        if (profile == null) {
            return false;
        }
        if ("ANALYSIS_TABLE".equals(profile.getModelRole())) {
            return true;
        }
        return ResourceType.DATA_ANALYSIS.getCode()
                .equals(profile.getResourceType());
    }

    private String tablePairKey(String leftId, String rightId) {
        if (StringUtils.isBlank(leftId) || StringUtils.isBlank(rightId)) {
            return (leftId == null ? "" : leftId) + "\u0001" + (rightId == null ? "" : rightId);
        }
        return leftId.compareTo(rightId) <= 0 ? leftId + "\u0001" + rightId : rightId + "\u0001" + leftId;
    }

    private ThemeDataProfile mergeThemeProfile(DataProfileFacts facts, JSONObject aiResult) {
        ThemeDataProfile theme = new ThemeDataProfile();
        theme.setSubjectId(facts.getSubjectId());
        theme.setSubjectName(facts.getSubjectName());
        theme.setSubjectDescription(facts.getSubjectDescription());
        theme.setTableCount(facts.getTableCount());
        theme.setGeneratedAt(facts.getGeneratedAt());
        theme.setAiProfile(normalizeThemeAiProfile(aiResult.getJSONObject("themeAiProfile")));
        theme.setTables(buildThemeTableIndexes(facts.getTables(), aiResult.getJSONArray("tables")));
        theme.setCalculatedMetricRefs(buildCalculatedMetricRefs(facts.getTables()));
        return theme;
    }

    /**
     * theme 级表索引：基础事实字段 + aiProfile 中的表角色、关键字段与选表路由提示。
     * 全量字段在表级画像中维护，避免 theme 体量过大。
     */
    private List<ThemeTableIndex> buildThemeTableIndexes(List<TableDataProfileFacts> factTables, JSONArray aiTables) {
        List<ThemeTableIndex> indexes = new ArrayList<>();
        if (factTables == null || factTables.isEmpty()) {
            return indexes;
        }
        Map<String, JSONObject> aiByTableId = new LinkedHashMap<>();
        if (aiTables != null) {
            for (int i = 0; i < aiTables.size(); i++) {
                JSONObject item = aiTables.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                String tid = item.getString("tableId");
                if (!StringUtils.isBlank(tid)) {
                    aiByTableId.put(tid, item);
                }
            }
        }
        for (TableDataProfileFacts table : factTables) {
            ThemeTableIndex index = new ThemeTableIndex();
            index.setTableId(table.getTableId());
            index.setTableName(table.getTableName());
            index.setDisplayName(table.getDisplayName());
            index.setModelRole(table.getModelRole());
            index.setRowCount(table.getRowCount());
            JSONObject aiTable = aiByTableId.get(table.getTableId());
            JSONObject aiProfile = aiTable == null ? null : aiTable.getJSONObject("aiProfile");
            index.setAiProfile(normalizeThemeTableAiProfile(aiProfile));
            indexes.add(index);
        }
        return indexes;
    }

    private JSONObject normalizeThemeAiProfile(JSONObject raw) {
        JSONObject result = new JSONObject(true);
        if (raw == null) {
            return result;
        }
        putIfNotBlank(result, "summary", raw.getString("summary"));
        putIfNotEmpty(result, "businessObjects", raw.getJSONArray("businessObjects"));
        putIfNotEmpty(result, "analysisScopes", raw.getJSONArray("analysisScopes"));
        return result;
    }

    private JSONObject normalizeThemeTableAiProfile(JSONObject raw) {
        JSONObject result = new JSONObject(true);
        if (raw == null) {
            return result;
        }
        putIfNotBlank(result, "role", raw.getString("role"));
        putIfNotBlank(result, "description", raw.getString("description"));
        putIfNotEmpty(result, "keyFields", raw.getJSONArray("keyFields"));
        putIfNotEmpty(result, "queryRoutingHints", raw.getJSONArray("queryRoutingHints"));
        putIfNotEmpty(result, "distinguishFrom", raw.getJSONArray("distinguishFrom"));
        return result;
    }

    private List<DataProfileTableRecord> buildTableRecords(String subjectId,
                                                           List<TableDataProfileFacts> factTables,
                                                           JSONArray aiTables) {
        Map<String, JSONObject> aiTableMap = buildAiTableMap(aiTables);
        List<DataProfileTableRecord> records = new ArrayList<>();
        for (TableDataProfileFacts table : factTables) {
            JSONObject aiTable = findAiTable(aiTableMap, table);
            TableDataProfile tableProfile = buildTableProfile(table, aiTable);
            List<FieldDataProfile> columnProfile = mergeColumnProfiles(table.getColumns(),
                    aiTable == null ? null : aiTable.getJSONArray("columns"));
            DataProfileTableRecord record = new DataProfileTableRecord();
            record.setSubjectId(subjectId);
            record.setTableId(tableProfile.getTableId());
            record.setResourceId(tableProfile.getResourceId());
            record.setResourceType(tableProfile.getResourceType());
            record.setTableName(tableProfile.getTableName());
            record.setSubentityName(tableProfile.getSubentityName());
            record.setDisplayName(tableProfile.getDisplayName());
            record.setDescription(firstNotBlank(readAiDescription(tableProfile), tableProfile.getDescription()));
            record.setRowCount(firstLong(tableProfile.getRowCount()));
            fillTableTimeCoverage(tableProfile, columnProfile);
            record.setProfile(tableProfile.toJsonString());
            record.setColumnProfile(jsonString(columnProfile));
            records.add(record);
        }
        return records;
    }

    private TableDataProfile buildTableProfile(TableDataProfileFacts table, JSONObject aiTable) {
        TableDataProfile profile = new TableDataProfile();
        profile.setSubjectId(table.getSubjectId());
        profile.setTableId(table.getTableId());
        profile.setResourceId(table.getResourceId());
        profile.setResourceType(table.getResourceType());
        profile.setTableName(table.getTableName());
        profile.setSubentityName(table.getSubentityName());
        profile.setDisplayName(table.getDisplayName());
        profile.setDescription(table.getDescription());
        profile.setRowCount(table.getRowCount());
        profile.setFieldCount(table.getFieldCount());
        profile.setModelRole(table.getModelRole());
        profile.setSourceTableRefs(table.getSourceTableRefs());
        profile.setAiProfile(normalizeTableAiProfile(aiTable == null ? null : aiTable.getJSONObject("aiProfile")));
        return profile;
    }

    private JSONObject normalizeTableAiProfile(JSONObject raw) {
        JSONObject result = new JSONObject(true);
        if (raw == null) {
            return result;
        }
        putIfNotBlank(result, "description", raw.getString("description"));
        putIfNotBlank(result, "grain", raw.getString("grain"));
        putIfNotEmpty(result, "primaryTimeFields", raw.getJSONArray("primaryTimeFields"));
        putIfNotEmpty(result, "timeCoverage", raw.getJSONObject("timeCoverage"));
        putIfNotEmpty(result, "usageHints", raw.getJSONArray("usageHints"));
        putIfNotBlank(result, "confidence", raw.getString("confidence"));
        return result;
    }

    /**
     * theme 级计算字段索引：name + ref（主键导航），口径在 fieldProfile.metricProfile。
     */
    private List<MetricOverview> buildCalculatedMetricRefs(List<TableDataProfileFacts> tables) {
        List<MetricOverview> refs = new ArrayList<>();
        if (tables == null) {
            return refs;
        }
        for (TableDataProfileFacts table : tables) {
            List<FieldDataProfile> columns = table.getColumns();
            if (columns == null) {
                continue;
            }
            for (FieldDataProfile column : columns) {
                if (!Boolean.TRUE.equals(column.getIsCalculated()) || column.getMetricProfile() == null) {
                    continue;
                }
                MetricOverview overview = new MetricOverview();
                overview.setMetricName(firstNotBlank(column.getDisplayName(), column.getFieldName(), column.getFieldId()));
                overview.setTableId(table.getTableId());
                overview.setTableName(table.getTableName());
                overview.setFieldId(column.getFieldId());
                overview.setFieldName(column.getFieldName());
                overview.setSource("USER_CALC_FIELD");
                refs.add(overview);
            }
        }
        return refs;
    }

    private List<FieldDataProfile> mergeColumnProfiles(List<FieldDataProfile> factColumns, JSONArray aiColumns) {
        Map<String, JSONObject> aiColumnMap = new HashMap<>();
        for (int i = 0; aiColumns != null && i < aiColumns.size(); i++) {
            JSONObject column = aiColumns.getJSONObject(i);
            putIfNotBlank(aiColumnMap, column.getString("fieldId"), column);
            putIfNotBlank(aiColumnMap, column.getString("fieldName"), column);
        }
        List<FieldDataProfile> result = new ArrayList<>();
        for (FieldDataProfile column : factColumns) {
            FieldDataProfile merged = copyFieldProfile(column);
            JSONObject aiColumn = aiColumnMap.get(column.getFieldId());
            if (aiColumn == null) {
                aiColumn = aiColumnMap.get(column.getFieldName());
            }
            merged.setAiProfile(normalizeFieldAiProfile(aiColumn == null ? null : aiColumn.getJSONObject("aiProfile")));
            result.add(merged);
        }
        return result;
    }

    private JSONObject normalizeFieldAiProfile(JSONObject raw) {
        JSONObject result = new JSONObject(true);
        if (raw == null) {
            return result;
        }
        putIfNotBlank(result, "semanticType", raw.getString("semanticType"));
        putIfNotBlank(result, "description", raw.getString("description"));
        putIfNotBlank(result, "valueNature", raw.getString("valueNature"));
        putIfNotBlank(result, "timeScope", raw.getString("timeScope"));
        putIfNotBlank(result, "additivity", raw.getString("additivity"));
        putIfNotBlank(result, "aggregationHint", raw.getString("aggregationHint"));
        putIfNotBlank(result, "snapshotRule", raw.getString("snapshotRule"));
        putIfNotEmpty(result, "valueMeanings", normalizeValueMeanings(raw.getJSONArray("valueMeanings")));
        putIfNotBlank(result, "confidence", raw.getString("confidence"));
        normalizeEnumField(result, "valueNature", VALUE_NATURE_ENUMS);
        normalizeEnumField(result, "timeScope", TIME_SCOPE_ENUMS);
        normalizeEnumField(result, "additivity", ADDITIVITY_ENUMS);
        return result;
    }

    /**
     * 把 LLM 输出的 valueMeanings 归一化为 [{value, meaning}, ...] 数组：
     * 对象项原样保留，其他项包装为 {value=item, meaning=item}；空输入返回 null。
     */
    private JSONArray normalizeValueMeanings(JSONArray valueMeanings) {
        if (valueMeanings == null || valueMeanings.isEmpty()) {
            return null;
        }
        JSONArray normalized = new JSONArray();
        for (int i = 0; i < valueMeanings.size(); i++) {
            Object item = valueMeanings.get(i);
            if (item instanceof JSONObject) {
                normalized.add(item);
            } else {
                JSONObject valueMeaning = new JSONObject(true);
                valueMeaning.put("value", item == null ? "" : String.valueOf(item));
                valueMeaning.put("meaning", item == null ? "" : String.valueOf(item));
                normalized.add(valueMeaning);
            }
        }
        return normalized;
    }

    private void normalizeEnumField(JSONObject aiProfile, String key, Set<String> whitelist) {
        String value = aiProfile.getString(key);
        if (StringUtils.isBlank(value)) {
            aiProfile.remove(key);
            return;
        }
        String lower = value.trim().toLowerCase();
        if (whitelist.contains(lower)) {
            aiProfile.put(key, lower);
        } else {
            aiProfile.put(key, "unknown");
        }
    }

    /**
     * 把主时间字段的 minTime/maxTime 写进 tableAiProfile.timeCoverage，供画像查询直接消费。
     * 选字段：优先命中 tableAiProfile.primaryTimeFields 的字段，回退 fieldAiProfile.semanticType=="time"；
     * 候选字段的 stats 须带 minTime/maxTime，都没有则不写。
     */
    private void fillTableTimeCoverage(TableDataProfile tableProfile, List<FieldDataProfile> columnProfile) {
        if (tableProfile == null || columnProfile == null || columnProfile.isEmpty()) {
            return;
        }
        FieldDataProfile timeField = selectPrimaryTimeField(tableProfile, columnProfile);
        if (timeField == null || timeField.getStats() == null) {
            return;
        }
        JSONObject stats = timeField.getStats();
        Object minTime = stats.get("minTime");
        Object maxTime = stats.get("maxTime");
        if (minTime == null && maxTime == null) {
            return;
        }
        JSONObject coverage = new JSONObject(true);
        coverage.put("fieldId", timeField.getFieldId());
        putIfNotBlank(coverage, "fieldName", timeField.getFieldName());
        putIfNotNull(coverage, "minTime", minTime);
        putIfNotNull(coverage, "maxTime", maxTime);
        putIfNotBlank(coverage, "timeGrain", stats.getString("timeGrain"));
        JSONObject aiProfile = tableProfile.getAiProfile();
        if (aiProfile == null) {
            aiProfile = new JSONObject(true);
            tableProfile.setAiProfile(aiProfile);
        }
        aiProfile.put("timeCoverage", coverage);
    }

    private FieldDataProfile selectPrimaryTimeField(TableDataProfile tableProfile, List<FieldDataProfile> columnProfile) {
        Set<String> primaryNames = new HashSet<>();
        JSONObject aiProfile = tableProfile.getAiProfile();
        if (aiProfile != null) {
            JSONArray primaryTimeFields = aiProfile.getJSONArray("primaryTimeFields");
            for (int i = 0; primaryTimeFields != null && i < primaryTimeFields.size(); i++) {
                String name = primaryTimeFields.getString(i);
                if (!StringUtils.isBlank(name)) {
                    primaryNames.add(name);
                }
            }
        }
        FieldDataProfile matchedByPrimary = null;
        FieldDataProfile matchedBySemantic = null;
        for (FieldDataProfile column : columnProfile) {
            if (!hasTimeStats(column)) {
                continue;
            }
            if (matchedByPrimary == null && (primaryNames.contains(column.getFieldId())
                    || primaryNames.contains(column.getFieldName()))) {
                matchedByPrimary = column;
            }
            if (matchedBySemantic == null && column.getAiProfile() != null
                    && "time".equalsIgnoreCase(
                    column.getAiProfile().getString("semanticType"))) {
                matchedBySemantic = column;
            }
        }
        if (matchedByPrimary != null) {
            return matchedByPrimary;
        }
        return matchedBySemantic;
    }

    private boolean hasTimeStats(FieldDataProfile column) {
        if (column == null || column.getStats() == null) {
            return false;
        }
        JSONObject stats = column.getStats();
        return stats.get("minTime") != null
                || stats.get("maxTime") != null;
    }

    private FieldDataProfile copyFieldProfile(FieldDataProfile source) {
        FieldDataProfile copy = new FieldDataProfile();
        copy.setTableId(source.getTableId());
        copy.setFieldId(source.getFieldId());
        copy.setFieldName(source.getFieldName());
        copy.setDisplayName(source.getDisplayName());
        copy.setDataType(source.getDataType());
        copy.setIsMetric(source.getIsMetric());
        copy.setIsCalculated(source.getIsCalculated());
        copy.setFormula(source.getFormula());
        copy.setBizSemantic(source.getBizSemantic());
        copy.setNumFormat(source.getNumFormat());
        copy.setSource(source.getSource());
        copy.setAliases(source.getAliases());
        copy.setRelatedFieldIds(source.getRelatedFieldIds());
        copy.setValueSamples(source.getValueSamples());
        copy.setStats(source.getStats());
        copy.setMetricProfile(source.getMetricProfile());
        copy.setAnalysisField(source.getAnalysisField());
        return copy;
    }

    private List<RelationDataProfile> buildRelationProfiles(JSONArray aiRelationships) {
        List<RelationDataProfile> result = new ArrayList<>();
        for (int i = 0; aiRelationships != null && i < aiRelationships.size(); i++) {
            JSONObject item = aiRelationships.getJSONObject(i);
            RelationDataProfile profile = new RelationDataProfile();
            profile.setRelationshipId(item.getString("relationshipId"));
            profile.setFromTableId(item.getString("fromTableId"));
            profile.setFromTableName(item.getString("fromTableName"));
            profile.setToTableId(item.getString("toTableId"));
            profile.setToTableName(item.getString("toTableName"));
            profile.setJoinKeys(item.getJSONArray("joinKeys"));
            profile.setJoinConditions(item.getJSONArray("joinConditions"));
            profile.setRelationshipType(item.getString("relationshipType"));
            profile.setJoinSemantic(item.getString("joinSemantic"));
            profile.setCardinality(item.getString("cardinality"));
            profile.setDiscoverySource(item.getString("discoverySource"));
            profile.setConfidence(item.getString("confidence"));
            profile.setEvidence(item.get("evidence"));
            profile.setCaveat(item.getString("caveat"));
            result.add(profile);
        }
        return result;
    }

    private Object queryTable(String subjectId, String tableName, String keyword) {
        if (!StringUtils.isBlank(tableName)) {
            DataProfileTableRecord table = dataProfileDao.findTable(subjectId, tableName);
            return table == null ? null : tableToMap(table);
        }
        List<Object> result = new ArrayList<>();
        for (DataProfileTableRecord table : dataProfileDao.listTables(subjectId)) {
            Map<String, Object> item = tableToMap(table);
            if (!StringUtils.isBlank(keyword) && !JSON.toJSONString(item).contains(keyword)) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    private Object queryField(String subjectId, String tableName, String fieldName, String keyword) {
        if (StringUtils.isBlank(tableName)) {
            List<Object> result = new ArrayList<>();
            for (DataProfileTableRecord table : dataProfileDao.listTables(subjectId)) {
                addMatchedFields(result, table, fieldName, keyword);
            }
            return result;
        }
        DataProfileTableRecord table = dataProfileDao.findTable(subjectId, tableName);
        if (table == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        addMatchedFields(result, table, fieldName, keyword);
        if (!StringUtils.isBlank(fieldName)) {
            return result.isEmpty() ? null : result.get(0);
        }
        return result;
    }

    private Object queryMetric(String subjectId, String tableName, String keyword) {
        List<Object> result = new ArrayList<>();
        if (!StringUtils.isBlank(tableName)) {
            DataProfileTableRecord table = dataProfileDao.findTable(subjectId, tableName);
            if (table != null) {
                addMatchedMetrics(result, table, keyword);
            }
            return result;
        }
        for (DataProfileTableRecord table : dataProfileDao.listTables(subjectId)) {
            addMatchedMetrics(result, table, keyword);
        }
        return result;
    }

    private void addMatchedMetrics(List<Object> result, DataProfileTableRecord table, String keyword) {
        List<FieldDataProfile> columns = parseProfileList(table.getColumnProfile(), FieldDataProfile.class);
        for (FieldDataProfile column : columns) {
            // 计算字段直接视为指标；其余优先看 AI semanticType==measure，isMetric 仅作兜底。
            if (!isMetricQueryField(column)) {
                continue;
            }
            if (!StringUtils.isBlank(keyword) && !JSON.toJSONString(column).contains(keyword)) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("tableName", table.getDisplayName());
            item.put("tableId", table.getTableId());
            item.putAll(column.toJsonObject());
            result.add(item);
        }
    }

    private void addMatchedFields(List<Object> result, DataProfileTableRecord table, String fieldName, String keyword) {
        List<FieldDataProfile> columns = parseProfileList(table.getColumnProfile(), FieldDataProfile.class);
        for (FieldDataProfile column : columns) {
            String name = firstNotBlank(column.getFieldName(), column.getFieldId());
            if (!StringUtils.isBlank(fieldName)
                    && !fieldName.equals(name)
                    && !fieldName.equals(column.getFieldId())) {
                continue;
            }
            if (!StringUtils.isBlank(keyword) && !JSON.toJSONString(column).contains(keyword)) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("tableName", table.getDisplayName());
            item.put("tableId", table.getTableId());
            item.putAll(column.toJsonObject());
            result.add(item);
        }
    }

    private Map<String, Object> tableToMap(DataProfileTableRecord table) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("tableId", table.getTableId());
        item.put("resourceId", table.getResourceId());
        item.put("resourceType", table.getResourceType());
        item.put("tableName", table.getTableName());
        item.put("subentityName", table.getSubentityName());
        item.put("displayName", table.getDisplayName());
        item.put("description", table.getDescription());
        item.put("rowCount", table.getRowCount());
        item.put("profile", parseProfileObject(table.getProfile(), TableDataProfile.class));
        item.put("columns", parseProfileList(table.getColumnProfile(), FieldDataProfile.class));
        return item;
    }

    private Map<String, Object> buildFullProfile(String subjectId, DataProfileRecord profile) {
        Map<String, Object> full = new LinkedHashMap<>();
        full.put("theme", parseProfileObject(profile.getThemeProfile(), ThemeDataProfile.class));
        full.put("relationships", parseProfileList(profile.getRelationProfile(), RelationDataProfile.class));
        List<Object> tables = new ArrayList<>();
        for (DataProfileTableRecord table : dataProfileDao.listTables(subjectId)) {
            tables.add(tableToMap(table));
        }
        full.put("tables", tables);
        return full;
    }

    private Map<String, Object> statusResponse(DataProfileRecord record) {
        if (record == null) {
            return notBuiltResponse();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("subjectId", record.getSubjectId());
        result.put("status", record.getStatus());
        result.put("statusText", DataProfileStatus.of(record.getStatus()).getText());
        result.put("updatedAt", record.getModifiedTime());
        result.put("errorMsg", record.getStatusMsg());
        return result;
    }

    private Map<String, Object> statusOnlyResponse(DataProfileRecord record) {
        Map<String, Object> result = statusResponse(record);
        result.put("data", null);
        return result;
    }

    private Map<String, Object> buildingResponse(String subjectId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("subjectId", subjectId);
        result.put("status", DataProfileStatus.BUILDING.getCode());
        result.put("statusText", DataProfileStatus.BUILDING.getText());
        result.put("updatedAt", null);
        result.put("errorMsg", null);
        result.put("data", null);
        return result;
    }

    private Map<String, Object> notBuiltResponse() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", DataProfileStatus.NOT_BUILT.getCode());
        result.put("statusText", DataProfileStatus.NOT_BUILT.getText());
        result.put("data", null);
        return result;
    }

    private Map<String, Object> buildRejectedResponse(String subjectId,
                                                     DataProfileRecord current,
                                                     String rejectMessage) {
        Map<String, Object> result = current != null ? statusResponse(current) : notBuiltResponse();
        result.put("subjectId", subjectId);
        result.put("message", StringUtils.isBlank(rejectMessage) ? "数据画像构建请求未提交" : rejectMessage);
        return result;
    }

    private static class BuildValidationResult {

        private final boolean passed;
        private final DataProfileRecord current;
        private final String message;

        private BuildValidationResult(boolean passed, DataProfileRecord current, String message) {
            this.passed = passed;
            this.current = current;
            this.message = message;
        }

        private static BuildValidationResult passed(DataProfileRecord current) {
            return new BuildValidationResult(true, current, null);
        }

        private static BuildValidationResult rejected(DataProfileRecord current, String message) {
            return new BuildValidationResult(false, current, message);
        }

        private boolean isPassed() {
            return passed;
        }

        private DataProfileRecord getCurrent() {
            return current;
        }

        private String getMessage() {
            return message;
        }
    }

    private IResourceLock createBuildLock() {
        return ResourceLockFactory.createLock(AI_BUILD_LOCK_GROUP, AI_BUILD_LOCK_GROUP, true);
    }

    private boolean isLockAcquired(ResourceLockResult lockResult) {
        return lockResult != null && lockResult.isSuccessed();
    }

    private String buildLockKey(String subjectId) {
        return "subject:" + subjectId;
    }

    private void releaseBuildLock(IResourceLock buildLock, String buildLockKey, String subjectId) {
        try {
            buildLock.unlock(buildLockKey);
        } catch (Exception e) {
            LogUtil.error("数据画像构建锁释放失败，subjectId=" + subjectId, e);
        }
    }

    private void markBuildFailed(String subjectId, Exception cause) {
        try {
            dataProfileDao.markFailed(subjectId, sanitize(cause == null ? null : cause.getMessage()));
        } catch (Exception e) {
            LogUtil.error("数据画像失败状态更新失败，subjectId=" + subjectId, e);
        }
    }

    private Map<String, JSONObject> buildAiTableMap(JSONArray aiTables) {
        Map<String, JSONObject> result = new HashMap<>();
        for (int i = 0; aiTables != null && i < aiTables.size(); i++) {
            JSONObject table = aiTables.getJSONObject(i);
            putIfNotBlank(result, table.getString("tableId"), table);
            putIfNotBlank(result, table.getString("tableName"), table);
        }
        return result;
    }

    private JSONObject findAiTable(Map<String, JSONObject> aiTableMap, TableDataProfileFacts factTable) {
        JSONObject table = aiTableMap.get(factTable.getTableId());
        return table == null ? aiTableMap.get(factTable.getTableName()) : table;
    }

    private String readAiDescription(TableDataProfile tableProfile) {
        JSONObject aiProfile = tableProfile.getAiProfile();
        return aiProfile == null ? null : aiProfile.getString("description");
    }

    private boolean isMetricField(FieldDataProfile column) {
        if (Boolean.TRUE.equals(column.getIsCalculated())) {
            return true;
        }
        // isMetric 兼容布尔值与 "true"/"1" 字符串。
        Object isMetric = column.getIsMetric();
        if (isMetric instanceof Boolean) {
            return (Boolean) isMetric;
        }
        return isMetric != null && ("true".equalsIgnoreCase(String.valueOf(isMetric)) || "1".equals(String.valueOf(isMetric)));
    }

    private boolean isMetricQueryField(FieldDataProfile column) {
        if (column == null) {
            return false;
        }
        if (Boolean.TRUE.equals(column.getIsCalculated())) {
            return true;
        }
        JSONObject aiProfile = column.getAiProfile();
        String semanticType = aiProfile == null ? null : aiProfile.getString("semanticType");
        if (!StringUtils.isBlank(semanticType)) {
            return "measure".equalsIgnoreCase(semanticType);
        }
        return isMetricField(column);
    }

    private boolean isSameSubTable(String tableSubName, String calcSubName) {
        return normalizeBlank(tableSubName).equals(normalizeBlank(calcSubName));
    }

    private String normalizeBlank(String value) {
        return StringUtils.isBlank(value) ? "" : value.trim();
    }

    private <T> T parseProfileObject(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    private <T> List<T> parseProfileList(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, clazz);
    }

    private <T> List<T> filterProfileList(String json, Class<T> clazz, String keyword) {
        List<T> profiles = parseProfileList(json, clazz);
        if (StringUtils.isBlank(keyword)) {
            return profiles;
        }
        List<T> result = new ArrayList<>();
        for (T profile : profiles) {
            if (JSON.toJSONString(profile).contains(keyword)) {
                result.add(profile);
            }
        }
        return result;
    }

    private String jsonString(Object value) {
        return value == null ? null : JSON.toJSONString(value);
    }

    private JSONArray jsonArray(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            array.addAll(values);
        }
        return array;
    }

    private String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private String firstNotBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private long firstLong(Object... values) {
        if (values == null) {
            return 0L;
        }
        for (Object value : values) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value != null) {
                try {
                    return Long.parseLong(String.valueOf(value));
                } catch (Exception ignored) {
                }
            }
        }
        return 0L;
    }

    private Boolean booleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return null;
        }
        return Boolean.valueOf(String.valueOf(value));
    }

    private void putIfNotBlank(JSONObject json, String key, String value) {
        if (!StringUtils.isBlank(value)) {
            json.put(key, value);
        }
    }

    private void putIfNotNull(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    private void putIfNotEmpty(JSONObject json, String key, Object value) {
        if (hasValue(value)) {
            json.put(key, value);
        }
    }

    private boolean hasValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String) {
            return !StringUtils.isBlank((String) value);
        }
        if (value instanceof JSONArray) {
            return !((JSONArray) value).isEmpty();
        }
        if (value instanceof JSONObject) {
            return !((JSONObject) value).isEmpty();
        }
        return true;
    }

    /**
     * 推断字段角色
     *
     * @param column 字段画像
     * @return 字段角色
     */
    private String inferFieldRoleHint(FieldDataProfile column) {
        if (column == null) {
            return "unknown";
        }
        if (Boolean.TRUE.equals(column.getIsCalculated())) {
            return "calculated_measure";
        }
        String name = (firstNotBlank(column.getDisplayName(), column.getFieldName(), column.getFieldId()) + "").toLowerCase();
        if (containsAny(name, "日期", "时间", "年月", "月份", "年度", "期间", "date", "time", "year", "month")) {
            return "time";
        }
        if (containsAny(name, "状态", "类型", "类别", "分类", "等级", "优先级", "status", "type", "category")) {
            return "category";
        }
        if (containsAny(name, "id", "编码", "编号", "代码", "单号", "流水", "主键", "code", "no", "number")) {
            return "identifier";
        }
        if (isMetricField(column) && isNumberType(column.getDataType())) {
            return "measure";
        }
        if (containsAny(name, "金额", "数量", "余额", "总额", "成本", "收入", "利润", "工资", "费用", "人数", "率", "占比",
                "amount", "qty", "quantity", "count", "cost", "income", "rate")) {
            return "measure";
        }
        if (containsAny(name, "名称", "姓名", "客户", "供应商", "组织", "部门", "地区", "物料", "产品", "品牌", "name", "customer", "org", "dept")) {
            return "dimension";
        }
        if (isTextType(column.getDataType())) {
            return "text";
        }
        return "dimension";
    }

    private boolean containsAny(String value, String... keywords) {
        if (StringUtils.isBlank(value) || keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (!StringUtils.isBlank(keyword) && value.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private boolean isNumberType(Object dataType) {
        String type = dataType == null ? "" : String.valueOf(dataType).toLowerCase();
        return containsAny(type, "int", "long", "decimal", "number", "numeric", "double", "float", "bigint");
    }

    private boolean isTextType(Object dataType) {
        String type = dataType == null ? "" : String.valueOf(dataType).toLowerCase();
        return containsAny(type, "char", "string", "text", "varchar");
    }

    private boolean isUsefulRelationCandidate(FieldDataProfile column) {
        if (column == null || StringUtils.isBlank(firstNotBlank(column.getFieldName(), column.getFieldId()))) {
            return false;
        }
        String semanticType = column.getAiProfile() == null ? null : column.getAiProfile().getString("semanticType");
        if ("measure".equalsIgnoreCase(semanticType)) {
            return false;
        }
        String roleHint = inferFieldRoleHint(column);
        return "identifier".equals(roleHint)
                || "dimension".equals(roleHint)
                || "time".equals(roleHint)
                || "category".equals(roleHint);
    }

    private String normalizeFieldKey(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        return value.trim()
                .toLowerCase()
                .replaceAll("[\\s_\\-\\.]", "");
    }

    private List<String> relationMatchKeys(FieldDataProfile column) {
        Set<String> keys = new LinkedHashSet<>();
        String name = firstNotBlank(column.getFieldName(), column.getFieldId(), column.getDisplayName());
        String normalizedName = normalizeFieldKey(name);
        if (!StringUtils.isBlank(normalizedName)) {
            keys.add(normalizedName);
        }
        String canonicalKey = canonicalRelationFieldKey(name);
        if (!StringUtils.isBlank(canonicalKey)) {
            keys.add(canonicalKey);
        }
        return new ArrayList<>(keys);
    }

    /**
     * 将常见业务字段映射到同一实体字段，例如 产品编码/物料编码 -> product_code。
     */
    private String canonicalRelationFieldKey(String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            return "";
        }
        String value = fieldName.toLowerCase();
        String entity = null;
        if (containsAny(value, "产品", "商品", "物料", "product", "material", "sku")) {
            entity = "product";
        } else if (containsAny(value, "客户", "顾客", "customer", "cust")) {
            entity = "customer";
        } else if (containsAny(value, "供应商", "vendor", "supplier")) {
            entity = "supplier";
        } else if (containsAny(value, "组织", "单位", "公司", "企业", "部门", "org", "company", "dept")) {
            entity = "org";
        } else if (containsAny(value, "人员", "员工", "职工", "雇员", "employee", "staff", "person")) {
            entity = "employee";
        } else if (containsAny(value, "订单", "单据", "order", "bill")) {
            entity = "order";
        }

        String attribute = null;
        if (containsAny(value, "编码", "代码", "code")) {
            attribute = "code";
        } else if (containsAny(value, "编号", "单号", "号码", "no", "number")) {
            attribute = "no";
        } else if (containsAny(value, "id", "主键")) {
            attribute = "id";
        } else if (containsAny(value, "名称", "姓名", "name")) {
            attribute = "name";
        }
        return entity == null || attribute == null ? "" : entity + "_" + attribute;
    }

    private String relationCandidatePairKey(JSONObject from, JSONObject to) {
        String left = from.getString("tableId") + "."
                + from.getString("fieldName");
        String right = to.getString("tableId") + "."
                + to.getString("fieldName");
        return left.compareTo(right) <= 0 ? left + "->" + right : right + "->" + left;
    }

    private JSONArray sampleOverlapExamples(JSONArray fromSamples, JSONArray toSamples, int max) {
        JSONArray result = new JSONArray();
        if (fromSamples == null || toSamples == null || fromSamples.isEmpty() || toSamples.isEmpty()) {
            return result;
        }
        Set<String> toValues = new LinkedHashSet<>();
        for (int i = 0; i < toSamples.size(); i++) {
            String sample = normalizeSampleValue(toSamples.get(i));
            if (!StringUtils.isBlank(sample)) {
                toValues.add(sample);
            }
        }
        Set<String> added = new LinkedHashSet<>();
        for (int i = 0; i < fromSamples.size(); i++) {
            Object raw = fromSamples.get(i);
            String sample = normalizeSampleValue(raw);
            if (StringUtils.isBlank(sample) || !toValues.contains(sample) || added.contains(sample)) {
                continue;
            }
            result.add(raw);
            added.add(sample);
            if (result.size() >= max) {
                break;
            }
        }
        return result;
    }

    private String normalizeSampleValue(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim().toLowerCase();
    }

    private void putIfNotBlank(Map<String, JSONObject> map, String key, JSONObject value) {
        if (!StringUtils.isBlank(key)) {
            map.put(key, value);
        }
    }

    private long elapsed(long start) {
        return System.currentTimeMillis() - start;
    }

    private int length(String value) {
        return value == null ? 0 : value.length();
    }

    private int size(JSONArray array) {
        return array == null ? 0 : array.size();
    }

    private int safeColumnCount(TableDataProfileFacts table) {
        return table == null || table.getColumns() == null ? 0 : table.getColumns().size();
    }

    private int safeTableCount(DataProfileFacts facts) {
        return facts == null || facts.getTables() == null ? 0 : facts.getTables().size();
    }

    private int countFields(DataProfileFacts facts) {
        int count = 0;
        if (facts == null || facts.getTables() == null) {
            return count;
        }
        for (TableDataProfileFacts table : facts.getTables()) {
            if (table != null && table.getColumns() != null) {
                count += table.getColumns().size();
            }
        }
        return count;
    }

    private int countFieldsWithAliases(DataProfileFacts facts) {
        int count = 0;
        for (FieldDataProfile column : allFactColumns(facts)) {
            if (hasValue(column.getAliases())) {
                count++;
            }
        }
        return count;
    }

    private int countFieldsWithBizSemantic(DataProfileFacts facts) {
        int count = 0;
        for (FieldDataProfile column : allFactColumns(facts)) {
            if (!StringUtils.isBlank(column.getBizSemantic())) {
                count++;
            }
        }
        return count;
    }

    private int countFieldsWithRelations(DataProfileFacts facts) {
        int count = 0;
        for (FieldDataProfile column : allFactColumns(facts)) {
            if (hasValue(column.getRelatedFieldIds())) {
                count++;
            }
        }
        return count;
    }

    private List<FieldDataProfile> allFactColumns(DataProfileFacts facts) {
        List<FieldDataProfile> columns = new ArrayList<>();
        if (facts == null || facts.getTables() == null) {
            return columns;
        }
        for (TableDataProfileFacts table : facts.getTables()) {
            if (table != null && table.getColumns() != null) {
                columns.addAll(table.getColumns());
            }
        }
        return columns;
    }

    private String extractJson(String content) {
        String trimmed = content == null ? "" : content.trim();
        if (trimmed.startsWith("```")) {
            int firstLineEnd = trimmed.indexOf('\n');
            int lastFence = trimmed.lastIndexOf("```");
            if (firstLineEnd >= 0 && lastFence > firstLineEnd) {
                trimmed = trimmed.substring(firstLineEnd + 1, lastFence).trim();
            }
        }
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return trimmed.substring(start, end + 1);
        }
        return trimmed;
    }

    private static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        return message.replaceAll("sk-[A-Za-z0-9]+", "sk-***");
    }
}
