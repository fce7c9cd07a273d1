/*
 * Fetches a catalog's tables, fields and semantic config from the qing_dw BOS service and caches
 * the result as JSON in session storage for a tenant-configurable number of minutes. get checks
 * the cache first, falls back to the remote call, then writes the fresh result back. Cache read,
 * decode and write failures are only logged, while remote failures propagate as RuntimeException.
 * invokeLoadCatalogResources checks and unwraps the raw nested map response, and convertToEntity
 * maps it field by field into typed entities. invalidate removes one catalog's entry so the next
 * get reloads it.
 */
package com.dornemex.abi.ai.recall.data.provider.dc;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogDimMember;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogResourceEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 目录资源加载器。
 * <p>
 * 通过 BOS 调用 {@code QingDwExternalService.loadCatalogResources(catalogId)}，
 * 并对结果做带 TTL 的会话缓存（key: {@code abi:ai:dc:catalog:{catalogId}}），
 * 调用失败时抛出异常（不降级）。
 */
public class CatalogResourceLoader {

    /**
     * Example: catalog "c1" is cached under abi:ai:dc:catalog:c1.
     */
    private static final String CACHE_KEY_PREFIX = "abi:ai:dc:catalog:";
    /**
     * Read per tenant on every cache write. When the property is unset, the default of 10 minutes
     * applies.
     */
    private static final String CACHE_TTL_MINUTES_KEY = "abi.ai.dc.catalog.cache.ttl";
    private static final int DEFAULT_CACHE_TTL_MINUTES = 10;

    private static final String APP_ID_DW = "qing_dw";
    private static final String SERVICE_NAME_DW = "QingDwExternalService";

    /**
     * 加载目录下所有资源（表+字段），优先从缓存获取。
     * 调用 BOS 失败时抛出异常。
     *
     * @param catalogId 目录 ID
     * @return 目录资源实体（至少返回空 tables 列表）
     */
    public CatalogResourceEntity get(String catalogId) {
        // A null catalogId is appended as the text "null".
        String cacheKey = CACHE_KEY_PREFIX + catalogId;

        // 1. 尝试从缓存获取
        try {
            IUserSession session = SessionUtil.getUserSessionImpl();
            String cached = session.get(cacheKey);
            // An empty cached string counts as a miss.
            if (cached != null && !cached.isEmpty()) {
                try {
                    return JSON.parseObject(cached, CatalogResourceEntity.class);
                } catch (Exception deserializeEx) {
                    LogUtil.warn("CatalogResourceLoader deserialization failed for catalogId=" + catalogId
                            + ", fallback to remote call: " + deserializeEx.getMessage());
                    // The undecodable entry is removed, so later calls stop retrying it and
                    // repopulate it after the remote call.
                    session.remove(cacheKey);
                }
            }
        } catch (Exception cacheReadEx) {
            LogUtil.warn("CatalogResourceLoader read failed for catalogId=" + catalogId
                    + ": " + cacheReadEx.getMessage());
        }

        // 2. 调用 BOS 服务
        long start = System.currentTimeMillis();
        // Not wrapped in a try, so a remote failure ends get with the exception and nothing is
        // written to the cache.
        CatalogResourceEntity result = invokeLoadCatalogResources(catalogId);
        long elapsedMs = System.currentTimeMillis() - start;
        int tableCount = Optional.ofNullable(result).map(CatalogResourceEntity::getTableCount).orElse(0);
        LogUtil.info("CatalogResourceLoader: loadCatalogResources, catalogId=" + catalogId
                + ", elapsedMs=" + elapsedMs + ", tableCount=" + tableCount);

        // 3. 写入缓存
        try {
            IGlobalSession session = SessionUtil.getGlobalSessionImpl();
            String json = JSON.toJSONString(result);
            // Example: with the tenant property unset, the entry expires 10 minutes after this
            // write.
            int ttlMinutes = SystemPropertyUtil.getTenantInt(CACHE_TTL_MINUTES_KEY, DEFAULT_CACHE_TTL_MINUTES);
            session.set(cacheKey, json, ttlMinutes, TimeUnit.MINUTES);
        } catch (Exception cacheWriteEx) {
            LogUtil.warn("CatalogResourceLoader write failed for catalogId=" + catalogId
                    + ": " + cacheWriteEx.getMessage());
        }

        return result;
    }

    /**
     * 失效指定目录的缓存。
     *
     * @param catalogId 目录 ID
     */
    public void invalidate(String catalogId) {
        try {
            IGlobalSession session = SessionUtil.getGlobalSessionImpl();
            session.remove(CACHE_KEY_PREFIX + catalogId);
        } catch (Exception e) {
            LogUtil.warn("CatalogResourceLoader invalidate failed for catalogId=" + catalogId
                    + ": " + e.getMessage());
        }
    }

    /**
     * 通过 BOS 调用 {@code QingDwExternalService.loadCatalogResources}。
     *
     * @param catalogId 目录 ID
     * @return 目录资源实体
     * @throws RuntimeException 调用失败时
     */
    private CatalogResourceEntity invokeLoadCatalogResources(String catalogId) {
        Object response = DispatchServiceHelper.invokeBOSService(
                APP_ID_DW, SERVICE_NAME_DW, "loadCatalogResources", new Object[] { catalogId }
        );

        // A null response is a hard failure, not an empty catalog.
        if (response == null) {
            throw new RuntimeException("loadCatalogResources returned null for catalogId=" + catalogId);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> responseMap = (response instanceof Map)
                ? (Map<String, Object>) response
                : JSON.parseObject(JSON.toJSONString(response), Map.class);

        Object status = responseMap.get("status");
        // A missing status passes. Boolean true or any value whose text is "true" passes. Anything
        // else fails. Example: status false or "ok" throws with the errorCode, or "UNKNOWN" if
        // absent.
        if (status != null && !Boolean.TRUE.equals(status) && !"true".equals(String.valueOf(status))) {
            String errorCode = responseMap.get("errorCode") != null
                    ? responseMap.get("errorCode").toString() : "UNKNOWN";
            String message = responseMap.get("message") != null
                    ? responseMap.get("message").toString() : "";
            throw new RuntimeException("loadCatalogResources failed: " +
                    "errorCode=" + errorCode + ", message=" + message);
        }

        // The payload must be present even when the status passed.
        Object data = responseMap.get("data");
        if (data == null) {
            throw new RuntimeException("loadCatalogResources returned empty data for catalogId=" + catalogId);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (data instanceof Map)
                ? (Map<String, Object>) data
                : JSON.parseObject(JSON.toJSONString(data), Map.class);

        return convertToEntity(dataMap);
    }

    @SuppressWarnings("unchecked")
    private CatalogResourceEntity convertToEntity(Map<String, Object> dataMap) {
        CatalogResourceEntity entity = new CatalogResourceEntity();

        Object tableCountObj = dataMap.get("tableCount");
        // Only a numeric value is taken. A count sent as the string "3" is ignored and left to the
        // fallback at the end.
        if (tableCountObj instanceof Number) {
            entity.setTableCount(((Number) tableCountObj).intValue());
        }

        // Tables sit under a second "data" key inside the payload, so the path is
        // response.data.data. A value that is not a List throws ClassCastException.
        List<Map<String, Object>> rawTables = (List<Map<String, Object>>) dataMap.get("data");
        if (rawTables == null) {
            entity.setTables(Collections.emptyList());
            return entity;
        }

        List<CatalogTableEntity> tables = new ArrayList<>(rawTables.size());
        for (Map<String, Object> rawTable : rawTables) {
            CatalogTableEntity tableEntity = new CatalogTableEntity();
            tableEntity.setTableName((String) rawTable.get("tableName"));
            tableEntity.setTableAlias((String) rawTable.get("tableAlias"));
            tableEntity.setDataspaceName((String) rawTable.get("dataspaceName"));
            tableEntity.setResourceId((String) rawTable.get("resourceId"));

            // 字段实体
            List<Map<String, Object>> rawFields = (List<Map<String, Object>>) rawTable.get("fields");
            // A table without a fields list keeps its fields unset rather than getting an empty
            // list.
            if (rawFields != null) {
                List<CatalogFieldEntity> fields = new ArrayList<>(rawFields.size());
                for (Map<String, Object> rawField : rawFields) {
                    CatalogFieldEntity fieldEntity = new CatalogFieldEntity();
                    fieldEntity.setFieldName((String) rawField.get("fieldName"));
                    fieldEntity.setAlias((String) rawField.get("alias"));
                    // Type and dimension values go through toString, so numeric or enum-like
                    // values are accepted as text.
                    fieldEntity.setType(rawField.get("type") != null
                            ? rawField.get("type").toString() : null);
                    fieldEntity.setSampleValue(
                            (List<String>) rawField.get("sampleValue"));
                    fields.add(fieldEntity);
                }
                tableEntity.setFields(fields);
            }

            // 语义配置
            Map<String, Object> rawSemanticConfig = (Map<String, Object>) rawTable.get("semanticConfig");
            if (rawSemanticConfig != null) {
                CatalogSemanticConfig semanticConfig = new CatalogSemanticConfig();
                semanticConfig.setSemanticDescription((String) rawSemanticConfig.get("semanticDescription"));

                Map<String, Object> rawFieldConfigs = (Map<String, Object>)
                        rawSemanticConfig.get("fields");
                if (rawFieldConfigs != null) {
                    Map<String, CatalogFieldSemanticConfig> fieldConfigs = new HashMap<>();
                    for (Map.Entry<String, Object> entry : rawFieldConfigs.entrySet()) {
                        // semanticConfig.fields is a map whose values must themselves be maps.
                        // Each result is stored under the same key it had in the response.
                        Map<String, Object> rawFieldConfig = (Map<String, Object>) entry.getValue();
                        CatalogFieldSemanticConfig fieldSemanticConfig = new CatalogFieldSemanticConfig();
                        fieldSemanticConfig.setSynonymTags(
                                (List<String>) rawFieldConfig.get("synonymTags"));
                        fieldSemanticConfig.setDescription((String) rawFieldConfig.get("description"));

                        List<Map<String, Object>> rawDimMembers =
                                (List<Map<String, Object>>) rawFieldConfig.get("dimensionMembers");
                        if (rawDimMembers != null) {
                            List<CatalogDimMember> dimMembers = new ArrayList<>(rawDimMembers.size());
                            for (Map<String, Object> rawMember : rawDimMembers) {
                                CatalogDimMember member = new CatalogDimMember();
                                member.setValue(rawMember.get("value") != null
                                        ? rawMember.get("value").toString() : null);
                                member.setSynonyms((List<String>) rawMember.get("synonyms"));
                                dimMembers.add(member);
                            }
                            fieldSemanticConfig.setDimensionMembers(dimMembers);
                        }

                        fieldConfigs.put(entry.getKey(), fieldSemanticConfig);
                    }
                    semanticConfig.setFields(fieldConfigs);
                }

                tableEntity.setSemanticConfig(semanticConfig);
            }

            tables.add(tableEntity);
        }

        entity.setTables(tables);
        // Falls back to the parsed count. Example: with no tableCount in the payload and three
        // tables parsed, the entity reports 3.
        if (entity.getTableCount() == 0) {
            entity.setTableCount(tables.size());
        }
        return entity;
    }
}
