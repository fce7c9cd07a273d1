/*
 * Turns a physical data table's model into a single Chinese text description for each knowledge
 * source used in recall. Both entry points run the same chain: load the SourceTableBox through a
 * per-instance cache, pick the main entity or the named sub-table entity, look up the matching
 * business semantics config, then render a header plus one line per property. getData resolves the
 * source from the database by the knowledge's own type and id. getRecallData either builds the
 * source straight from the context or, when no table id is given, walks every enabled table config
 * of the subject. A missing source, box or entity yields an empty list instead of an error.
 */
package com.dornemex.abi.ai.recall.data.provider;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 表结构知识数据提供者。
 * <p>
 * 从物理数据表（SourceTableBox）提供结构化语义描述数据。
 * <p>
 * 流程：解析 KnowledgeSource（含 tableId/subTableName）→
 * loadSourceTableModel 加载 SourceTableBox → 匹配数据表实体 →
 * 结构化描述 → KnowledgeData
 */
public class TableKnowledgeDataProvider implements KnowledgeDataProvider {

    /**
     * Shared by every DAO and domain object that this provider creates per call.
     */
    private final IDBExecutor dbExecutor;
    /**
     * Keyed as subjectId|tableId and filled only by getSourceTableBox. Entries are never evicted
     * while this instance lives, so a repeated table is loaded once per provider.
     */
    private final Map<String, SourceTableBox> sourceTableBoxCache = new HashMap<>();

    public TableKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.TABLE;
    }

    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");

        LogUtil.info("ABI-AI-PROVIDER Table getData start, knowledgeId="
                + knowledge.getId() + ", sourceId=" + knowledge.getSourceId());

        try {
            // A new DAO is created on each call and bound to the shared executor.
            KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
            // Resolves with the knowledge's own source type rather than forcing TABLE, so the
            // stored source supplies the subject, table and sub-table ids.
            KnowledgeSource source = knowledgeSourceDao.resolve(knowledge.getSourceType(), knowledge.getSourceId());
            if (source == null) {
                LogUtil.warn("ABI-AI-PROVIDER Table getData failed to resolve source, sourceId="
                        + knowledge.getSourceId());
                return Collections.emptyList();
            }

            String subjectId = source.getSubjectId();
            String tableId = source.getTableId();
            String subTableName = source.getSubTableName();

            LogUtil.info("ABI-AI-PROVIDER Table getData resolved source, subjectId=" + subjectId
                    + ", tableId=" + tableId + ", subTableName=" + subTableName);

            // 带缓存加载 SourceTableBox
            SourceTableBox box = getSourceTableBox(subjectId, tableId);
            if (box == null) {
                LogUtil.warn("ABI-AI-PROVIDER Table getData SourceTableBox is null, subjectId="
                        + subjectId + ", tableId=" + tableId);
                return Collections.emptyList();
            }

            // A blank subTableName selects the box's main entity. A sub-table name that matches no
            // entity leaves this null, and the method ends with an empty list.
            AbstractEntity entity = matchEntity(box, subTableName);
            if (entity == null) {
                LogUtil.warn("ABI-AI-PROVIDER Table getData entity not found for subTableName="
                        + subTableName + ", subjectId=" + subjectId + ", tableId=" + tableId);
                return Collections.emptyList();
            }

            // 加载业务语义配置（如果存在）
            TableConfigVO tableConfig = loadTableConfig(subjectId, tableId, subTableName);

            // 结构化描述构建
            String content = buildStructuredDescription(entity, subTableName, tableConfig);
            if (content == null || content.isEmpty()) {
                LogUtil.warn("ABI-AI-PROVIDER Table getData empty description, sourceId=" + knowledge.getSourceId());
                return Collections.emptyList();
            }

            LogUtil.info("ABI-AI-PROVIDER Table getData completed, knowledgeId="
                    + knowledge.getId() + ", contentLength=" + content.length());

            // Wraps the text as exactly one KnowledgeData under the knowledge's id.
            return Collections.singletonList(KnowledgeDataBuilder.build(knowledge.getId(), content));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.warn("ABI-AI-PROVIDER Table getData error, sourceId=" + knowledge.getSourceId()
                    + ", error=" + e.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");

        try {
            // subject 级别：加载主题下所有启用的表
            if (context.getTableId() == null || context.getTableId().isEmpty()) {
                // A null or empty tableId switches to subject-wide mode. That mode enumerates the
                // subject's enabled tables instead of using the context's table fields.
                return loadSubjectTableData(context);
            }

            // table 级别：加载指定表
            KnowledgeSource source = new KnowledgeSource();
            // The source is assembled from the context alone, with no DAO lookup, and then goes
            // through the same build chain as the subject-wide path.
            source.setSourceType(KnowledgeSourceType.TABLE);
            source.setSubjectId(context.getSubjectId());
            source.setTableId(context.getTableId());
            source.setSubTableName(context.getSubTableName());

            return buildRecallData(source);
        } catch (Exception e) {
            // Unlike getData, this catch also takes runtime exceptions, so any failure on the
            // recall path gives an empty list.
            LogUtil.warn("ABI-AI-PROVIDER Table getRecallData error, subjectId=" + context.getSubjectId()
                    + ", tableId=" + context.getTableId() + ", error=" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 加载主题级别全部表的召回数据。
     */
    private List<KnowledgeData> loadSubjectTableData(RecallContext context) throws Exception {
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        // First pass: the ids of the subject's enabled tables. Null or empty entries are skipped
        // below.
        List<String> tableIds = knowledgeSourceDao.queryAllEnableTableIds(context.getSubjectId());
        if (tableIds == null || tableIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<KnowledgeData> result = new ArrayList<>();
        for (String tableId : tableIds) {
            if (tableId == null || tableId.isEmpty()) {
                continue;
            }
            // Second pass: per table, the ids of its enabled configs, each resolved as a TABLE
            // source. A table with two enabled configs, such as the main table and one sub-table,
            // contributes two descriptions.
            List<String> sourceIds = knowledgeSourceDao.queryEnabledTableConfigIds(context.getSubjectId(), tableId);
            if (sourceIds == null || sourceIds.isEmpty()) {
                continue;
            }
            for (String sourceId : sourceIds) {
                KnowledgeSource source = knowledgeSourceDao.resolve(KnowledgeSourceType.TABLE, sourceId);
                // Sources without a tableId are skipped, because the box cache key and the model
                // load both need it.
                if (source == null || source.getTableId() == null) {
                    continue;
                }
                result.addAll(buildRecallData(source));
            }
        }

        // The combined list from all tables goes to applyLimit together with the context. The
        // single-table path returns without this call.
        return OnlineRecallDataSupport.applyLimit(result, context);
    }

    /**
     * 构建召回数据（共享逻辑）。
     */
    private List<KnowledgeData> buildRecallData(KnowledgeSource source) throws Exception {
        SourceTableBox box = getSourceTableBox(source.getSubjectId(), source.getTableId());
        if (box == null) {
            return Collections.emptyList();
        }

        AbstractEntity entity = matchEntity(box, source.getSubTableName());
        if (entity == null) {
            return Collections.emptyList();
        }

        TableConfigVO tableConfig = loadTableConfig(
                source.getSubjectId(), source.getTableId(), source.getSubTableName());

        String content = buildStructuredDescription(entity, source.getSubTableName(), tableConfig);
        if (content == null || content.isEmpty()) {
            return Collections.emptyList();
        }

        // Writes the rendered text onto the source object itself, so it travels with the recall
        // item. The caller's KnowledgeSource is modified.
        source.setSourceType(KnowledgeSourceType.TABLE);
        source.setRecalledContent(content);
        return Collections.singletonList(OnlineRecallDataSupport.build(content, source, KnowledgeSourceType.TABLE));
    }

    /**
     * 根据 subTableName 匹配 AbstractEntity。
     */
    private AbstractEntity matchEntity(SourceTableBox box, String subTableName) {
        // The sub-table lookup is an exact, case-sensitive match on entity name. If no entity
        // matches, the result is null and there is no fallback to the main entity.
        if (subTableName != null && !subTableName.isEmpty()) {
            List<AbstractEntity> entities = box.getEntities();
            if (entities == null) {
                return null;
            }
            for (AbstractEntity entity : entities) {
                if (subTableName.equals(entity.getName())) {
                    return entity;
                }
            }
            return null;
        }
        // With no sub-table name, the box's own main entity is used.
        return box.getEntity();
    }

    /**
     * 加载表的业务语义配置。
     */
    protected TableConfigVO loadTableConfig(String subjectId, String tableId, String subTableName) {
        // Any failure here is logged and treated as having no config, so the description still
        // builds with field names only. The method is protected and can be overridden.
        try {
            AiTableConfigDomain configDomain = new AiTableConfigDomain(dbExecutor);
            List<TableConfigVO> configs = configDomain.findBySubjectConfigIdAndTableId(subjectId, tableId);
            if (configs == null || configs.isEmpty()) {
                return null;
            }
            // Returns the first config in list order that fits. A blank subTableName fits a config
            // with a blank sub-table; otherwise the names must be equal. Example: for subTableName
            // "detail", configs [main, detail] return the "detail" one.
            for (TableConfigVO config : configs) {
                String configSubTable = config.getSubTableName();
                if (subTableName == null || subTableName.isEmpty()) {
                    if (configSubTable == null || configSubTable.isEmpty()) {
                        return config;
                    }
                } else if (subTableName.equals(configSubTable)) {
                    return config;
                }
            }
            // 没有匹配的，仅有一个配置时返回该配置
            if (configs.size() == 1) {
                // With exactly one config and no match, that config is still returned. Example:
                // asking for "detail" when the only config is for the main table yields the main
                // config. With two or more configs and no match, the result is null.
                return configs.get(0);
            }
            return null;
        } catch (Exception e) {
            LogUtil.warn("ABI-AI-PROVIDER Table loadTableConfig error, subjectId=" + subjectId
                    + ", tableId=" + tableId + ", error=" + e.getMessage());
            return null;
        }
    }

    /**
     * 构建结构化语义描述。
     * 格式：数据表"XX"（，子表"YY"），包含以下字段：
     * - 字段显示名（字段类型），业务含义：描述，同义词：A、B、C
     */
    private String buildStructuredDescription(AbstractEntity entity, String subTableName,
                                               TableConfigVO tableConfig) {
        // Produces a header line followed by one "- " line per property. Example: a table aliased
        // "订单" with one configured field gives 数据表"订单"，包含以下字段：, then a line holding the field
        // alias, its type in full-width parentheses, its 业务含义 and its 同义词 joined by 、.
        StringBuilder sb = new StringBuilder();

        // 表名
        String tableName = entity.getAlias() != null ? entity.getAlias() : entity.getName();
        // The alias is used whenever it is not null, even if empty; otherwise the entity name is
        // used. The same rule applies to each field below.
        sb.append("数据表\"").append(tableName).append("\"");
        if (subTableName != null && !subTableName.isEmpty()) {
            sb.append("，子表\"").append(subTableName).append("\"");
        }
        sb.append("，包含以下字段：");

        // 构建字段配置映射（用于关联 tableConfig 中的语义信息）
        Map<String, BaseFieldConfigVO> fieldConfigMap = new HashMap<String, BaseFieldConfigVO>();
        // Configs are indexed by fieldId and later looked up by the property's name, so a config
        // applies only when its fieldId equals the property name. With duplicate fieldIds, the
        // later config wins.
        if (tableConfig != null && tableConfig.getFields() != null) {
            for (BaseFieldConfigVO fc : tableConfig.getFields()) {
                if (fc.getFieldId() != null) {
                    fieldConfigMap.put(fc.getFieldId(), fc);
                }
            }
        }

        // 遍历字段
        List<Property> properties = entity.getProperties();
        if (properties != null) {
            for (Property prop : properties) {
                // Each property gets a line even without a config, in which case the line carries
                // just its display name.
                sb.append("\n- ");

                // 中文显示名
                String fieldAlias = prop.getAlias() != null ? prop.getAlias() : prop.getName();
                sb.append(fieldAlias);

                // 关联 tableConfig 中的语义信息
                BaseFieldConfigVO fc = fieldConfigMap.get(prop.getName());
                if (fc != null) {
                    // 字段类型
                    if (fc.getFieldType() != null) {
                        // Type is rendered through the enum's description, inside full-width
                        // parentheses.
                        sb.append("（").append(fc.getFieldType().getDesc()).append("）");
                    }

                    // 业务语义描述
                    if (fc.getBizSemantic() != null && !fc.getBizSemantic().isEmpty()) {
                        sb.append("，业务含义：").append(fc.getBizSemantic());
                    }

                    // 同义词
                    List<String> synonymWords = extractSynonymWords(fc);
                    if (!synonymWords.isEmpty()) {
                        sb.append("，同义词：").append(String.join("、", synonymWords));
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * 从字段配置中提取同义词列表。
     */
    private List<String> extractSynonymWords(BaseFieldConfigVO fc) {
        // Flattens every SynonymWordVO's items in order into one list, skipping null or empty
        // words but keeping duplicates. The method never returns null.
        List<String> words = new ArrayList<String>();
        if (fc.getSynonyms() == null) {
            return words;
        }
        for (SynonymWordVO synonymWord : fc.getSynonyms()) {
            if (synonymWord.getSynonymItems() != null) {
                for (SynonymItemVO item : synonymWord.getSynonymItems()) {
                    if (item.getSynonymWord() != null && !item.getSynonymWord().isEmpty()) {
                        words.add(item.getSynonymWord());
                    }
                }
            }
        }
        return words;
    }

    /**
     * 带实例级缓存加载 SourceTableBox。
     */
    protected SourceTableBox getSourceTableBox(String subjectId, String tableId) throws Exception {
        // Example key: subject "s1" and table "t1" give "s1|t1". A null id is appended as the text
        // "null".
        String cacheKey = subjectId + "|" + tableId;
        SourceTableBox box = sourceTableBoxCache.get(cacheKey);
        if (box != null) {
            return box;
        }

        // A domain object is created only on a cache miss and carries the current user context.
        SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, null, UserContext.getCurrent());
        box = sourceTableDomain.loadSourceTableModel(subjectId, tableId);
        // A null load is not cached, so a missing table is loaded again on each request.
        if (box != null) {
            sourceTableBoxCache.put(cacheKey, box);
        }
        return box;
    }
}
