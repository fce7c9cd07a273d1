/*
 * Manages analysis tables from end to end. It saves and loads each table's box model as XML
 * together with its resource row, source-table references, AI field-semantic configs and
 * calculated fields. It also previews a table by running an ETL graph, reads sample and distinct
 * values from materialized tables, and triggers materialization. Saving does all of its writes
 * inside one tx.beginRequired()/tx.end() scope and materializes only after that scope ends, so a
 * failed materialization is logged and never rolls back the save. Preview and value lookups use an
 * IDataTableEngine from a registered factory, pick the physical table by entity name, and build
 * SQL with double-quoted identifiers. The DAOs, domains, engine and graph builder are created
 * lazily and cached per instance, and they all share the constructor's executor, transaction
 * manager and user context.
 */
package com.dornemex.abi.table.domain;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.config.model.vo.TextFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TimeFieldConfigVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.FieldSemantic;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisEntity;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.etl.batch.api.ExecutionMode;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.PaginationConfig;
import com.dornemex.abi.etl.batch.core.DuckDBETLEngine;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.table.analysis.AnalysisTableDependencyResolver;
import com.dornemex.abi.table.analysis.AnalysisTableGraphBuilder;
import com.dornemex.abi.table.analysis.AnalysisTableMaterializer;
import com.dornemex.abi.table.analysis.SingleConnectionFactory;
import com.dornemex.abi.table.analysis.SourceTableBoxLoader;
import com.dornemex.abi.table.analysis.TableEntitySource;
import com.dornemex.abi.table.dao.IDataTableDao;
import com.dornemex.abi.table.dao.IDataTableFileDao;
import com.dornemex.abi.table.dao.impl.CalcFieldDaoImpl;
import com.dornemex.abi.table.dao.impl.DataTableDaoImpl;
import com.dornemex.abi.table.dao.impl.DataTableFileDaoImpl;
import com.dornemex.abi.table.model.DataTableFileEntity;
import com.dornemex.abi.table.model.DataTableType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分析表平台领域类
 */
public class AnalysisTableDomain {
    /**
     * Data-table type code stored with every analysis-table XML blob; saveAnalysisModel and
     * renameAnalysisTable both write with it.
     */
    private static final String TYPE_ANALYSIS_TABLE = DataTableType.ANALYSIS_TABLE.getCode();
    /** 每批 UNION ALL 查询合并的字段数 */
    private static final int FIELD_BATCH_SIZE = 40;

    /**
     * These three services are passed unchanged to every DAO, domain, resolver, materializer and
     * source-table loader this class creates, so all of them work with the same executor,
     * transaction manager and user.
     */
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    private final UserContext userContext;
    /**
     * Lazily created collaborators: each stays null until its getter first runs and is then reused
     * for the life of this instance.
     */
    private IDataTableDao dataTableDao;
    private ResourceDomain resourceDomain;
    private ReferenceDomain referenceDomain;
    /**
     * Can stay null when no engine factory is registered; getDataTableEngine then looks it up
     * again on the next call.
     */
    private IDataTableEngine dataTableEngine;

    /** 分析表图构建器，用于组装 IR 模型 */
    private AnalysisTableGraphBuilder graphBuilder;

    /** 数据表文件DAO */
    private IDataTableFileDao dataTableFileDao;

    /**
     * Only stores the shared services; no DAO, engine or connection is created until a method
     * needs it.
     */
    public AnalysisTableDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    /**
     * Builds the DAO on first use and caches it; the other lazy getters in this class follow the
     * same check-then-create pattern.
     */
    private IDataTableDao getDataTableDao() {
        if (dataTableDao == null) {
            dataTableDao = new DataTableDaoImpl(dbExecutor);
        }
        return dataTableDao;
    }

    /**
     * setTx hands the shared transaction manager to the resource domain before its first use, so
     * its saveOrUpdateWithoutTx call in saveAnalysisModel runs inside the scope this class opened.
     */
    private ResourceDomain getResourceDomain() {
        if (resourceDomain == null) {
            resourceDomain = new ResourceDomain(userContext, dbExecutor);
            resourceDomain.setTx(tx);
        }
        return resourceDomain;
    }

    private ReferenceDomain getReferenceDomain() {
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    /**
     * Returns a new resolver on each call rather than a cached one; getReferencingAnalysisTables
     * uses it to collect transitive referencing tables.
     */
    public AnalysisTableDependencyResolver createDependencyResolver() {
        return new AnalysisTableDependencyResolver(dbExecutor, tx, userContext);
    }

    /**
     * 保存分析表模型（变更跟随父事务）
     * @param subjectId 主题域id
     * @param tableId 表id（新建为null）
     * @param boxModel Box模型对象
     * @return 保存后的表id
     */
    public String saveAnalysisModel(String subjectId, String tableId, AnalysisTableBox boxModel) throws AbstractIntegratedException, SQLException, ResourceManagementException, SubjectResourceManagementException {
        // The entity alias serves as the resource name; it stays null when the box has no entity.
        String name = null;
        if (boxModel.getEntity() != null) {
            name = boxModel.getEntity().getAlias();
        }

        try {
            // Steps 1 to 6 all run in this one scope. Each of the three catch blocks marks
            // rollback and rethrows, and finally always ends the scope before materialization
            // starts below.
            tx.beginRequired();

            // 1. 保存资源表
            ResourcePO resourcePO = new ResourcePO();
            resourcePO.setId(tableId);
            resourcePO.setSubjectId(subjectId);
            resourcePO.setType(ResourceType.DATA_ANALYSIS.getCode());
            // A null or blank id means a new table, so the name is passed through
            // resolveNonDuplicateName for this subject and resource type. If the resolved name
            // differs from the alias, the alias is rewritten before the XML is serialized in step
            // 2, so the stored model and the resource row carry the same name. Existing tables
            // keep the alias as given.
            if (tableId == null || tableId.trim().isEmpty()) {
                String resolvedName = getResourceDomain().resolveNonDuplicateName(null, subjectId, ResourceType.DATA_ANALYSIS.getCode(), name);
                resourcePO.setName(resolvedName);
                if (!resolvedName.equals(name) && boxModel.getEntity() != null) {
                    boxModel.getEntity().setAlias(resolvedName);
                }
            } else {
                resourcePO.setName(name);
            }
            // For a new table this returns the generated id, which replaces the null or blank
            // tableId in every later step and in the return value.
            tableId = getResourceDomain().saveOrUpdateWithoutTx(resourcePO);

            // 2. 保存数据表（Box 模型 XML）
            byte[] xmlBytes = XmlUtil.toByteArray(boxModel.toXml());
            // The XML is serialized only after the possible alias change above, so moving this
            // step earlier would store the unresolved name.
            getDataTableDao().saveDataTable(tableId, TYPE_ANALYSIS_TABLE, subjectId, xmlBytes);

            // 3. 先删除旧引用
            getReferenceDomain().deleteBySourceIdAndSourceType(tableId, "0");

            // 4. 构建并保存新引用
            List<AbstractSource> sources = boxModel.getSources();
            // References are replaced as a whole: the old rows for this table were just deleted,
            // and each source now adds one row that points at the source's table id and uses the
            // source's own id as sub id. Every source is cast to TableEntitySource. With no
            // sources, the table ends up with no reference rows.
            if (sources != null && !sources.isEmpty()) {
                List<ReferencePO> referencePOList = new ArrayList<>(sources.size());
                for (AbstractSource source : sources) {
                    TableEntitySource tableSource = (TableEntitySource) source;
                    ReferencePO referencePO = new ReferencePO();
                    referencePO.setSourceId(tableId);
                    referencePO.setSourceType("0");
                    referencePO.setRefToId(tableSource.getTableId());
                    referencePO.setRefType(ReferenceTypeEnum.TABLE.toPersistence());
                    referencePO.setSubId(tableSource.getId());
                    referencePOList.add(referencePO);
                }
                getReferenceDomain().batchInsert(referencePOList);
            }

            // 5. 保存智能语义配置
            saveFieldSemantics(subjectId, tableId, boxModel);

            // 6. 保存自定义计算字段
            saveCalcFields(tableId, boxModel);

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } catch (SubjectResourceManagementException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

        try {
            // Runs after tx.end() and outside the try that marks rollback. A failure is only
            // logged as a warning and the id is still returned, so the caller may receive a saved
            // but unmaterialized table.
            materialize(subjectId, tableId);
        } catch (Exception e) {
            LogUtil.warn("Analysis table saved but materialization failed: tableId=" + tableId + ", " + e.getMessage());
        }

        return tableId;
    }

    /**
     * 保存智能语义配置
     *
     * @param subjectId  主题域id
     * @param tableId    表id
     * @param boxModel   分析表 Box 模型
     */
    private void saveFieldSemantics(String subjectId, String tableId, AnalysisTableBox boxModel) throws AbstractIntegratedException, SQLException {
        List<FieldSemantic> fieldSemantics = boxModel.getFieldSemantics();

        // Old configs are deleted before new ones are inserted, so a save replaces the table's
        // semantic configs rather than merging them.
        AiTableConfigDomain aiDomain = AiTableConfigDomain.getInstance(dbExecutor);

        // 删除旧的语义配置
        aiDomain.deleteByTableId(tableId);

        // With no semantics in the model, stored semantic configs are cleared and nothing is
        // inserted.
        if (fieldSemantics == null || fieldSemantics.isEmpty()) {
            return;
        }

        // 插入新的语义配置（每个 FieldSemantic 对应一条 TableConfigVO 记录）
        for (FieldSemantic fs : fieldSemantics) {
            TableConfigVO tableConfigVO = convertToTableConfigVO(fs, subjectId, tableId);
            
            // With exactly one semantic entry, its sub-table name is stored as null whatever the
            // model held; with two or more entries, each keeps its own sub-table name.
            if (fieldSemantics.size() == 1) {
                tableConfigVO.setSubTableName(null);
            }
            
            aiDomain.insert(tableConfigVO);
        }
    }

    /**
     * 保存自定义计算字段
     *
     * @param tableId    表id
     * @param boxModel   分析表 Box 模型
     */
    private void saveCalcFields(String tableId, AnalysisTableBox boxModel) throws AbstractIntegratedException, SQLException {
        List<CalcField> calcFields = boxModel.getCalcFields();
        // With no calc fields in the model, the stored ones are all deleted.
        CalcFieldDaoImpl calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
        // A new DAO is created on every call instead of being cached like the other DAOs; it
        // receives the list exactly as the box holds it, including null.
        calcFieldDao.saveCalcFields(tableId, calcFields);
    }

    /**
     * 将 FieldSemantic 转换为 TableConfigVO
     */
    private TableConfigVO convertToTableConfigVO(FieldSemantic fs, String subjectId, String tableId) {
        // Copies the table-level flags and converts each field config. A null field list becomes
        // an empty list, so the VO handed to insert never has null fields.
        TableConfigVO vo = new TableConfigVO();
        vo.setSubjectId(subjectId);
        vo.setTableId(tableId);
        vo.setSubTableName(fs.getSubTableName());
        vo.setEnabled(fs.isEnabled());
        vo.setDefaultTimeFieldId(fs.getDefaultTimeFieldId());

        // 转换字段配置
        List<BaseFieldConfigVO> fields = new ArrayList<>();
        if (fs.getFields() != null) {
            for (FieldSemantic.FieldConfig fc : fs.getFields()) {
                BaseFieldConfigVO field = convertFieldConfig(fc, subjectId, tableId);
                fields.add(field);
            }
        }
        vo.setFields(fields);

        return vo;
    }

    /**
     * 将 FieldConfig 转换为 BaseFieldConfigVO
     */
    private BaseFieldConfigVO convertFieldConfig(FieldSemantic.FieldConfig fc, String subjectId, String tableId) {
        BaseFieldConfigVO field;

        // 根据字段类型创建对应的子类（支持枚举名称和数值两种格式）
        FieldType fieldType = resolveFieldType(fc.getFieldType());

        // Only NUMERIC and TEXT have their own VO types; every other resolved type, including the
        // TEXT fallback's counterpart for unknown input, goes to the TimeFieldConfigVO branch.
        // Null related-field lists are replaced with empty lists.
        if (fieldType == FieldType.NUMERIC) {
            NumericFieldConfigVO numericField = new NumericFieldConfigVO();
            numericField.setRelatedFieldIds(fc.getRelatedFieldIds() != null ? fc.getRelatedFieldIds() : new ArrayList<>());
            field = numericField;
        } else if (fieldType == FieldType.TEXT) {
            TextFieldConfigVO textField = new TextFieldConfigVO();
            textField.setRelatedFieldIds(fc.getRelatedFieldIds() != null ? fc.getRelatedFieldIds() : new ArrayList<>());
            textField.setDimMemberSynonyms(convertDimMemberSynonyms(fc.getDimMemberSynonyms()));
            textField.setTotalRowAlias(fc.getTotalRowAlias());
            textField.setEnableDimVectorize(fc.isEnableDimvectorize());
            field = textField;
        } else {
            TimeFieldConfigVO timeField = new TimeFieldConfigVO();
            timeField.setDefaultTime(fc.isDefaultTime());
            field = timeField;
        }

        // 设置通用属性
        field.setSubjectId(subjectId);
        field.setTableId(tableId);
        field.setFieldId(fc.getFieldId());
        // Stores the resolved enum rather than the raw string, so a type given as a numeric code
        // is saved as the matching constant.
        field.setFieldType(fieldType);
        field.setEnabled(fc.isEnabled());
        field.setBizSemantic(fc.getBizSemantic());
        field.setSynonyms(convertSynonyms(fc.getSynonyms()));
        field.setSelected(fc.isSelected());

        return field;
    }

    /**
     * Tries the enum constant name first, then compares the input with String.valueOf of each
     * constant's code. Null input, or input matching neither test, falls back to TEXT; for example
     * "TEXT" resolves by name, while "abc" fails both tests and also yields TEXT.
     */
    private FieldType resolveFieldType(String type) {
        if (type == null) {
            return FieldType.TEXT;
        }
        try {
            return FieldType.valueOf(type);
        } catch (IllegalArgumentException e) {
            for (FieldType ft : FieldType.values()) {
                if (String.valueOf(ft.getCode()).equals(type)) {
                    return ft;
                }
            }
            return FieldType.TEXT;
        }
    }

    /**
     * 将 FieldSynonym 列表转换为 SynonymWordVO 列表
     */
    private List<SynonymWordVO> convertSynonyms(List<FieldSemantic.FieldSynonym> synonyms) {
        // The save-side converters turn null into empty collections, while the load-side
        // converters further down keep null as null, so a missing list comes back from a save and
        // reload as empty, not null.
        if (synonyms == null) {
            return new ArrayList<>();
        }
        List<SynonymWordVO> result = new ArrayList<>(synonyms.size());
        for (FieldSemantic.FieldSynonym fs : synonyms) {
            SynonymWordVO word = new SynonymWordVO();
            word.setStandardWord(fs.getStandardWord());
            word.setSynonymItems(convertSynonymItems(fs.getSynonymItems()));
            result.add(word);
        }
        return result;
    }

    /**
     * 将 dimMemberSynonyms 转换
     */
    private Map<String, List<SynonymItemVO>> convertDimMemberSynonyms(Map<String, List<FieldSemantic.SynonymItem>> dimMemberSynonyms) {
        // LinkedHashMap keeps the input map's iteration order for the converted entries.
        if (dimMemberSynonyms == null) {
            return new LinkedHashMap<>();
        }
        Map<String, List<SynonymItemVO>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<FieldSemantic.SynonymItem>> entry : dimMemberSynonyms.entrySet()) {
            result.put(entry.getKey(), convertSynonymItems(entry.getValue()));
        }
        return result;
    }

    /**
     * 将 SynonymItem 列表转换为 SynonymItemVO 列表
     */
    private List<SynonymItemVO> convertSynonymItems(List<FieldSemantic.SynonymItem> items) {
        // Only the synonym word is copied from each item.
        if (items == null) {
            return new ArrayList<>();
        }
        List<SynonymItemVO> result = new ArrayList<>(items.size());
        for (FieldSemantic.SynonymItem si : items) {
            SynonymItemVO item = new SynonymItemVO();
            item.setSynonymWord(si.getSynonymWord());
            result.add(item);
        }
        return result;
    }

    /**
     * 加载分析表模型
     * @param tableId 表ID
     * @return Box模型
     */
    public AnalysisTableBox loadAnalysisModel(String tableId) throws AbstractIntegratedException, SQLException, IOException, XmlParsingException, ModelParseException {
        // Returns null when no XML is stored for the id. Semantics and calc fields are loaded
        // afterwards, and both loaders log their own errors instead of throwing, so the box can
        // come back without them even when their stored data could not be read.
        InputStream stream = getDataTableDao().loadDataTableStream(tableId);
        try {
            if (stream == null) {
                return null;
            }
            IXmlElement xml = XmlUtil.loadRootElement(stream);
            AnalysisTableBox boxModel = new AnalysisTableBox();
            boxModel.fromXml(xml);
            loadFieldSemantics(tableId, boxModel);
            loadCalcFields(tableId, boxModel);
            return boxModel;
        } finally {
            // Runs on every path, including the early null return and a parse failure.
            CloseUtil.close(new Closeable[]{stream});
        }
    }

    /**
     * 加载分析表模型（轻量版，不加载语义配置和计算字段）
     *
     * @param tableId 表ID
     * @return Box模型
     */
    public AnalysisTableBox loadAnalysisModelLite(String tableId) throws AbstractIntegratedException, SQLException, IOException, XmlParsingException, ModelParseException {
        // Same XML parse as loadAnalysisModel, but fieldSemantics and calcFields stay as fromXml
        // left them, with no extra queries.
        InputStream stream = getDataTableDao().loadDataTableStream(tableId);
        try {
            if (stream == null) {
                return null;
            }
            IXmlElement xml = XmlUtil.loadRootElement(stream);
            AnalysisTableBox boxModel = new AnalysisTableBox();
            boxModel.fromXml(xml);
            return boxModel;
        } finally {
            CloseUtil.close(new Closeable[]{stream});
        }
    }

    /**
     * 加载智能语义配置（AnalysisTableBox.fieldSemantics）
     *
     * @param tableId    表id
     * @param boxModel   分析表 Box 模型
     */
    private void loadFieldSemantics(String tableId, AnalysisTableBox boxModel) {
        try {
            // The subject id is looked up from the stored data-table row, not passed in; a null or
            // blank result leaves the box unchanged.
            String subjectId = getDataTableDao().findTableSourceIdByTableId(tableId);
            if (subjectId == null || subjectId.trim().isEmpty()) {
                return;
            }

            AiTableConfigDomain aiDomain = AiTableConfigDomain.getInstance(dbExecutor);
            List<TableConfigVO> configs = aiDomain.findBySubjectConfigIdAndTableId(subjectId, tableId);

            if (configs == null || configs.isEmpty()) {
                return;
            }

            List<FieldSemantic> fieldSemantics = new ArrayList<>();
            for (TableConfigVO config : configs) {
                FieldSemantic fs = convertToFieldSemantic(config);
                fieldSemantics.add(fs);
            }

            // Overwrites the semantics parsed from XML only when at least one stored config
            // exists.
            boxModel.setFieldSemantics(fieldSemantics);
        } catch (Exception e) {
            // Any exception is only logged, so a failed semantic load yields a box that still has
            // whatever fromXml set.
            LogUtil.error("Failed to load field semantics for tableId=" + tableId, e);
        }
    }

    /**
     * 加载自定义计算字段到 AnalysisTableBox
     *
     * @param tableId    表id
     * @param boxModel   分析表 Box 模型
     */
    private void loadCalcFields(String tableId, AnalysisTableBox boxModel) {
        try {
            CalcFieldDaoImpl calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
            List<CalcField> calcFields = calcFieldDao.queryByResourceId(tableId);
            // Only a non-empty result replaces the box's calc fields; an empty or null result
            // keeps those parsed from XML.
            if (calcFields != null && !calcFields.isEmpty()) {
                boxModel.setCalcFields(calcFields);
            }
        } catch (Exception e) {
            LogUtil.error("Failed to load calc fields for tableId=" + tableId, e);
        }
    }

    /**
     * 将 TableConfigVO 转换为 FieldSemantic
     */
    private FieldSemantic convertToFieldSemantic(TableConfigVO config) {
        FieldSemantic fs = new FieldSemantic();
        fs.setSubTableName(config.getSubTableName());
        // Boolean.TRUE.equals turns a null flag into false, here and in the field converter below.
        fs.setEnabled(Boolean.TRUE.equals(config.getEnabled()));
        fs.setDefaultTimeFieldId(config.getDefaultTimeFieldId());

        // 转换字段配置
        if (config.getFields() != null) {
            List<FieldSemantic.FieldConfig> fieldConfigs = new ArrayList<>();
            for (BaseFieldConfigVO field : config.getFields()) {
                FieldSemantic.FieldConfig fc = convertToFieldConfig(field);
                fieldConfigs.add(fc);
            }
            fs.setFields(fieldConfigs);
        }

        return fs;
    }

    /**
     * 将 BaseFieldConfigVO 转换为 FieldConfig
     */
    private FieldSemantic.FieldConfig convertToFieldConfig(BaseFieldConfigVO field) {
        FieldSemantic.FieldConfig fc = new FieldSemantic.FieldConfig();
        fc.setFieldId(field.getFieldId());
        // Writes the type back as the enum name, so a type first saved from a numeric code reloads
        // in name form.
        fc.setFieldType(field.getFieldType() != null ? field.getFieldType().name() : null);
        fc.setEnabled(Boolean.TRUE.equals(field.getEnabled()));
        fc.setBizSemantic(field.getBizSemantic());
        fc.setSelected(Boolean.TRUE.equals(field.getSelected()));
        fc.setSynonyms(convertFromSynonymWords(field.getSynonyms()));

        // 根据实际类型设置特有属性
        if (field instanceof NumericFieldConfigVO) {
            fc.setRelatedFieldIds(((NumericFieldConfigVO) field).getRelatedFieldIds());
        } else if (field instanceof TextFieldConfigVO) {
            TextFieldConfigVO textField = (TextFieldConfigVO) field;
            fc.setRelatedFieldIds(textField.getRelatedFieldIds());
            fc.setTotalRowAlias(textField.getTotalRowAlias());
            fc.setEnableDimvectorize(textField.isEnableDimVectorize());
            fc.setDimMemberSynonyms(convertFromDimMemberSynonyms(textField.getDimMemberSynonyms()));
        } else if (field instanceof TimeFieldConfigVO) {
            fc.setDefaultTime(Boolean.TRUE.equals(((TimeFieldConfigVO) field).getDefaultTime()));
        }

        return fc;
    }

    /**
     * 将 SynonymWordVO 列表转换为 FieldSynonym 列表
     */
    private List<FieldSemantic.FieldSynonym> convertFromSynonymWords(List<SynonymWordVO> synonymWords) {
        // Null stays null here, unlike the save-side converters, which return empty lists.
        if (synonymWords == null) {
            return null;
        }
        List<FieldSemantic.FieldSynonym> result = new ArrayList<>();
        for (SynonymWordVO word : synonymWords) {
            FieldSemantic.FieldSynonym fs = new FieldSemantic.FieldSynonym();
            fs.setStandardWord(word.getStandardWord());
            fs.setSynonymItems(convertFromSynonymItems(word.getSynonymItems()));
            result.add(fs);
        }
        return result;
    }

    /**
     * 将 dimMemberSynonyms 转换为 FieldSemantic 格式
     */
    private Map<String, List<FieldSemantic.SynonymItem>> convertFromDimMemberSynonyms(Map<String, List<SynonymItemVO>> dimMemberSynonyms) {
        if (dimMemberSynonyms == null) {
            return null;
        }
        Map<String, List<FieldSemantic.SynonymItem>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<SynonymItemVO>> entry : dimMemberSynonyms.entrySet()) {
            result.put(entry.getKey(), convertFromSynonymItems(entry.getValue()));
        }
        return result;
    }

    /**
     * 将 SynonymItemVO 列表转换为 SynonymItem 列表
     */
    private List<FieldSemantic.SynonymItem> convertFromSynonymItems(List<SynonymItemVO> items) {
        if (items == null) {
            return null;
        }
        List<FieldSemantic.SynonymItem> result = new ArrayList<>();
        for (SynonymItemVO item : items) {
            FieldSemantic.SynonymItem si = new FieldSemantic.SynonymItem();
            si.setSynonymWord(item.getSynonymWord());
            result.add(si);
        }
        return result;
    }

    /**
     * 删除分析表
     * @param tableId 表ID
     */
    @Deprecated
    public void deleteAnalysisTable(String tableId) throws AbstractIntegratedException, SQLException, SubjectResourceNotFoundException {
        // Removes the data-table row, the resource and the reference rows in one scope. Any
        // failure in the drop at step 4 is only logged, so it never marks rollback or stops the
        // other deletions from committing.
        try {
            tx.beginRequired();
            // 1. 删除数据表
            getDataTableDao().deleteDataTable(tableId);

            // 2. 删除资源表
            getResourceDomain().delete(tableId);

            // 3. 根据表id删除分析表与源表外键引用关系
            getReferenceDomain().deleteBySourceIdAndSourceType(tableId, "0");

            // 4. 删除物化表
            try {
                IDataTableEngine engine = getDataTableEngine();
                // Dropping is attempted only when an engine exists and has table info for this id.
                if (engine != null && engine.existsTableInfo(tableId)) {
                    engine.dropTable(tableId);
                }
            } catch (Exception e) {
                LogUtil.error("Failed to drop materialized table for tableId=" + tableId, e);
            }

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } catch (SubjectResourceNotFoundException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 重命名分析表
     * @param subjectId 主题域ID
     * @param tableId 表ID
     * @param name 新名称
     */
    @Deprecated
    public void renameAnalysisTable(String subjectId, String tableId, String name) throws AbstractIntegratedException, SQLException, ResourceManagementException, IOException, XmlParsingException, ModelParseException, SubjectResourceManagementException {
        // Rewrites both name and alias in the stored XML, then the resource name. Unlike
        // saveAnalysisModel, the name is not checked for duplicates. When no XML is stored, only
        // the resource row is updated.
        try {
            tx.beginRequired();
            // 1. 更新数据表中的名称
            InputStream stream = getDataTableDao().loadDataTableStream(tableId);
            try {
                if (stream != null) {
                    IXmlElement xml = XmlUtil.loadRootElement(stream);
                    AnalysisTableBox boxModel = new AnalysisTableBox();
                    boxModel.fromXml(xml);
                    if (boxModel.getEntity() != null) {
                        boxModel.getEntity().setName(name);
                        boxModel.getEntity().setAlias(name);
                    }
                    byte[] xmlBytes = XmlUtil.toByteArray(boxModel.toXml());
                    getDataTableDao().saveDataTable(tableId, TYPE_ANALYSIS_TABLE, subjectId, xmlBytes);
                }
            } finally {
                CloseUtil.close(new Closeable[]{stream});
            }

            // 2. 更新资源表中的名称
            ResourcePO resourcePO = new ResourcePO();
            resourcePO.setId(tableId);
            resourcePO.setSubjectId(subjectId);
            resourcePO.setType(ResourceType.DATA_ANALYSIS.getCode());
            resourcePO.setName(name);
            getResourceDomain().saveOrUpdateWithoutTx(resourcePO);

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } catch (SubjectResourceManagementException e) {
            tx.markRollback();
            throw e;
        } catch (IOException | XmlParsingException | ModelParseException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * A null search text means no LIKE filter in the full overload.
     */
    public List<String> getTopDistinctFieldValues(String tableId, String subentityName, String fieldName, int top) {
        return getTopDistinctFieldValues(tableId, subentityName, fieldName, top, null);
    }

    /**
     * 获取字段的去重Top-N值
     *
     * @param tableId      分析表ID
     * @param subentityName 分录名称（用于定位具体数据表，可为null）
     * @param fieldName    字段名称
     * @param top          返回数量
     * @param searchText   模糊搜索关键词（为空时不过滤）
     * @return 字段值列表
     */
    public List<String> getTopDistinctFieldValues(String tableId, String subentityName, String fieldName, int top, String searchText) {
        // Returns an empty list when there is no engine, the table was never materialized, no
        // target table matches, or anything throws. Nulls are dropped after the LIMIT, so fewer
        // than top values can come back.
        try {
            IDataTableEngine engine = getDataTableEngine();
            if (engine == null || !engine.existsTableInfo(tableId)) {
                return Collections.emptyList();
            }

            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return Collections.emptyList();
            }

            TableInfo targetTable = findTargetTable(tableInfos, subentityName, tableId);
            if (targetTable == null) {
                return Collections.emptyList();
            }

            // Both names are quoted by escapeIdentifier; top is appended to the SQL directly as an
            // integer.
            String escapedField = escapeIdentifier(fieldName);
            String escapedTable = escapeIdentifier(targetTable.getTableName());

            // The search path binds the LIKE pattern on a connection taken for the target table,
            // while the plain path below passes the SQL to engine.executeQuery with all table
            // infos. Example: searchText 50%_a becomes the parameter %50\%\_a%, so under ESCAPE
            // '\' the % and _ match literally. CAST to VARCHAR lets non-text columns be searched
            // too.
            if (searchText != null && !searchText.trim().isEmpty()) {
                String sql = "SELECT DISTINCT " + escapedField + " FROM " + escapedTable
                        + " WHERE CAST(" + escapedField + " AS VARCHAR) LIKE ? ESCAPE '\\'"
                        + " ORDER BY " + escapedField + " LIMIT " + top;
                String likeParam = "%" + escapeLikePattern(searchText) + "%";
                try (Connection conn = engine.getConnection(targetTable);
                     java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, likeParam);
                    try (ResultSet rs = ps.executeQuery()) {
                        List<String> values = new ArrayList<>();
                        while (rs.next()) {
                            String val = rs.getString(1);
                            if (val != null) {
                                values.add(val);
                            }
                        }
                        return values;
                    }
                }
            }

            String sql = "SELECT DISTINCT " + escapedField + " FROM " + escapedTable
                    + " ORDER BY " + escapedField + " LIMIT " + top;

            return engine.executeQuery(tableInfos, sql, resultSet -> {
                List<String> values = new ArrayList<>();
                try {
                    while (resultSet.next()) {
                        String val = resultSet.getString(1);
                        if (val != null) {
                            values.add(val);
                        }
                    }
                } catch (SQLException e) {
                    LogUtil.error("Failed to read distinct values from ResultSet", e);
                }
                return values;
            });

        } catch (Exception e) {
            LogUtil.error("Failed to get top distinct field values, tableId=" + tableId + ", fieldName=" + fieldName, e);
            return Collections.emptyList();
        }
    }

    /**
     * Delegates with a null search text, so no LIKE filter is applied.
     */
    public Map<String, List<String>> getTopDistinctFieldValues(String tableId, String subentityName, List<String> fieldNames, int top) {
        return getTopDistinctFieldValues(tableId, subentityName, fieldNames, top, null);
    }

    /**
     * 批量获取多个字段的去重Top-N值
     * 使用UNION ALL合并查询，将N个字段的Top-N查询合并为单次引擎调用
     * 字段数超过 FIELD_BATCH_SIZE 时分批查询
     *
     * @param tableId      分析表ID
     * @param subentityName 分录名称（可为null）
     * @param fieldNames   字段名称列表
     * @param top          每个字段返回数量
     * @param searchText   模糊搜索关键词（为空时不过滤）
     * @return 每个字段名到其值列表的映射
     */
    public Map<String, List<String>> getTopDistinctFieldValues(String tableId, String subentityName,
            List<String> fieldNames, int top, String searchText) {
        // A null or empty list returns an empty map before the engine is touched.
        if (fieldNames == null || fieldNames.isEmpty()) {
            return Collections.emptyMap();
        }

        try {
            IDataTableEngine engine = getDataTableEngine();
            if (engine == null || !engine.existsTableInfo(tableId)) {
                return Collections.emptyMap();
            }

            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return Collections.emptyMap();
            }

            TableInfo targetTable = findTargetTable(tableInfos, subentityName, tableId);
            if (targetTable == null) {
                return Collections.emptyMap();
            }

            // Blank search text, such as spaces only, counts as no search.
            boolean hasSearch = searchText != null && !searchText.trim().isEmpty();
            String tblName = targetTable.getTableName();
            String escapedTblName = escapeIdentifier(tblName);
            Map<String, List<String>> mergedResult = new HashMap<>();

            // Splits the fields into chunks of FIELD_BATCH_SIZE; with 95 names the loop covers
            // [0,40), [40,80) and [80,95) and runs three queries. Each chunk is one UNION ALL of
            // per-field subqueries. Each subquery tags its rows with the field name as the string
            // literal _fn and puts the value, cast to VARCHAR, in _val, so rows from different
            // fields share one column pair.
            for (int batchStart = 0; batchStart < fieldNames.size(); batchStart += FIELD_BATCH_SIZE) {
                int batchEnd = Math.min(batchStart + FIELD_BATCH_SIZE, fieldNames.size());
                List<String> batch = fieldNames.subList(batchStart, batchEnd);

                if (hasSearch) {
                    String likeParam = "%" + escapeLikePattern(searchText) + "%";
                    StringBuilder sb = new StringBuilder();
                    int paramCount = 0;
                    for (int i = 0; i < batch.size(); i++) {
                        if (i > 0) {
                            sb.append(" UNION ALL ");
                        }
                        String fn = batch.get(i);
                        String escapedFn = escapeIdentifier(fn);
                        // DISTINCT, ORDER BY and LIMIT sit inside each subquery, so the limit
                        // applies per field rather than to the whole union.
                        sb.append("SELECT ").append(escapeSqlValue(fn)).append(" AS _fn, CAST(")
                                .append(escapedFn).append(" AS VARCHAR) AS _val FROM (SELECT DISTINCT ")
                                .append(escapedFn).append(" FROM ").append(escapedTblName)
                                .append(" WHERE CAST(").append(escapedFn).append(" AS VARCHAR) LIKE ? ESCAPE '\\'")
                                .append(" ORDER BY ").append(escapedFn)
                                .append(" LIMIT ").append(top).append(")");
                        // Each subquery adds exactly one ? placeholder, so paramCount equals the
                        // chunk size and the same pattern is bound to every placeholder.
                        paramCount++;
                    }
                    try (Connection conn = engine.getConnection(targetTable);
                         java.sql.PreparedStatement ps = conn.prepareStatement(sb.toString())) {
                        for (int i = 1; i <= paramCount; i++) {
                            ps.setString(i, likeParam);
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                String fn = rs.getString("_fn");
                                String val = rs.getString("_val");
                                // Rows are grouped by _fn. A field with no non-null values never
                                // gets a key, so callers see a missing key rather than an empty
                                // list.
                                if (val != null) {
                                    List<String> list = mergedResult.get(fn);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        mergedResult.put(fn, list);
                                    }
                                    list.add(val);
                                }
                            }
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < batch.size(); i++) {
                        if (i > 0) {
                            sb.append(" UNION ALL ");
                        }
                        String fn = batch.get(i);
                        String escapedFn = escapeIdentifier(fn);
                        sb.append("SELECT ").append(escapeSqlValue(fn)).append(" AS _fn, CAST(")
                                .append(escapedFn).append(" AS VARCHAR) AS _val FROM (SELECT DISTINCT ")
                                .append(escapedFn).append(" FROM ").append(escapedTblName)
                                .append(" ORDER BY ").append(escapedFn)
                                .append(" LIMIT ").append(top).append(")");
                    }
                    Map<String, List<String>> batchResult = engine.executeQuery(tableInfos, sb.toString(), resultSet -> {
                        Map<String, List<String>> result = new HashMap<>();
                        try {
                            while (resultSet.next()) {
                                String fn = resultSet.getString("_fn");
                                String val = resultSet.getString("_val");
                                if (val != null) {
                                    List<String> list = result.get(fn);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        result.put(fn, list);
                                    }
                                    list.add(val);
                                }
                            }
                        } catch (SQLException e) {
                            LogUtil.error("Failed to read batch distinct values from ResultSet", e);
                        }
                        return result;
                    });
                    // Merges this chunk into the overall result. A field name that appears in two
                    // chunks gets its later list in place of the earlier one, while the search
                    // path above appends both to one list.
                    mergedResult.putAll(batchResult);
                }
            }

            return mergedResult;

        } catch (Exception e) {
            // A failure in any chunk discards results already gathered and returns an empty map.
            LogUtil.error("Failed to get batch top distinct field values, tableId=" + tableId + ", fieldNames=" + fieldNames, e);
            return Collections.emptyMap();
        }
    }

    /**
     * 批量获取多个字段的前N行取样值（不去重，不随机）
     * 使用单个 SELECT COL1,...,COLn LIMIT top 查询
     *
     * @param tableId      分析表ID
     * @param subentityName 分录名称（可为null）
     * @param fieldNames   字段名称列表
     * @param top          前N行
     * @return 每个字段名到其取样值列表的映射
     */
    public Map<String, List<String>> getTopFieldValues(String tableId, String subentityName,
            List<String> fieldNames, int top) {
        if (fieldNames == null || fieldNames.isEmpty()) {
            return Collections.emptyMap();
        }

        try {
            IDataTableEngine engine = getDataTableEngine();
            if (engine == null || !engine.existsTableInfo(tableId)) {
                return Collections.emptyMap();
            }

            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return Collections.emptyMap();
            }

            TableInfo targetTable = findTargetTable(tableInfos, subentityName, tableId);
            if (targetTable == null) {
                return Collections.emptyMap();
            }

            String tblName = targetTable.getTableName();

            // Builds one plain SELECT of all listed columns with LIMIT top and no ORDER BY, so
            // which rows come back depends on the engine's scan order, and values are not
            // deduplicated.
            StringBuilder sb = new StringBuilder("SELECT ");
            for (int i = 0; i < fieldNames.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(escapeIdentifier(fieldNames.get(i)));
            }
            sb.append(" FROM ").append(escapeIdentifier(tblName));
            sb.append(" LIMIT ").append(top);

            return engine.executeQuery(tableInfos, sb.toString(), rs -> {
                Map<String, List<String>> result = new HashMap<>();
                // Every requested name gets an empty list up front, so unlike the distinct
                // variant, each key is present even when there are no rows. Columns are read by
                // the name exactly as given.
                for (String fn : fieldNames) {
                    result.put(fn, new ArrayList<>());
                }
                try {
                    while (rs.next()) {
                        for (String fn : fieldNames) {
                            Object val = rs.getObject(fn);
                            // Nulls are skipped, so a list can be shorter than the row count, and
                            // positions in different fields' lists need not refer to the same row.
                            if (val != null) {
                                result.get(fn).add(sampleValueCast(val));
                            }
                        }
                    }
                } catch (SQLException e) {
                    LogUtil.error("Failed to read field values from ResultSet", e);
                }
                return result;
            });

        } catch (Exception e) {
            LogUtil.error("Failed to get top field values, tableId=" + tableId + ", fieldNames=" + fieldNames, e);
            return Collections.emptyMap();
        }
    }

    /**
     * 根据 subentityName 从 tableInfos 中定位目标表
     */
    private TableInfo findTargetTable(List<TableInfo> tableInfos, String subentityName, String tableId) {
        // A non-blank name must equal a TableInfo's entity name exactly. When nothing matches, a
        // lone TableInfo is still accepted; with several, the mismatch is logged and null is
        // returned. A null or blank name takes the first TableInfo.
        if (subentityName != null && !subentityName.trim().isEmpty()) {
            for (TableInfo ti : tableInfos) {
                if (subentityName.equals(ti.getEntityName())) {
                    return ti;
                }
            }
            // 单子表场景：如果只有一个子表，容忍 subentityName 不匹配
            if (tableInfos.size() == 1) {
                return tableInfos.get(0);
            }
            LogUtil.error("SubentityName '" + subentityName + "' not found in tableInfos for tableId=" + tableId
                    + ". Available entityNames: " + getEntityNames(tableInfos));
            return null;
        }
        return tableInfos.get(0);
    }

    /**
     * Used only for the error message; for two tables it gives a string such as [a, b].
     */
    private String getEntityNames(List<TableInfo> tableInfos) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < tableInfos.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(tableInfos.get(i).getEntityName());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 转义 DuckDB 标识符中的双引号（防止 SQL 注入）
     */
    private static String escapeIdentifier(String identifier) {
        // Wraps the name in double quotes and doubles any inner quote, so ab"c becomes "ab""c".
        // Null or empty input yields "", an empty quoted identifier.
        if (identifier == null || identifier.isEmpty()) {
            return "\"\"";
        }
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * 转义 SQL 字符串字面值中的单引号（防止 SQL 注入）
     */
    private static String escapeSqlValue(String value) {
        // Doubles single quotes inside the literal, so O'Brien becomes 'O''Brien'; null yields the
        // empty literal ''.
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * 转义 LIKE 模式中的特殊字符（\、% 和 _），使其作为字面量匹配
     */
    static String escapeLikePattern(String pattern) {
        // Backslash is replaced first; replacing it later would double the backslashes just added
        // before % and _. Example: a\b% becomes a\\b\%. Null and empty input are returned
        // unchanged.
        if (pattern == null || pattern.isEmpty()) {
            return pattern;
        }
        return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Counts underscores in one pass. A 21-character name with three underscores counts as
     * temporary, while an 8-character name with five underscores does not, because both conditions
     * must hold.
     */
    private static boolean isTempTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return false;
        }
        int underscoreCount = 0;
        for (int i = 0; i < tableName.length(); i++) {
            if (tableName.charAt(i) == '_') {
                underscoreCount++;
            }
        }
        // 至少 3 个下划线且长度超过 20 时视为临时表名
        return underscoreCount >= 3 && tableName.length() > 20;
    }

    /**
     * Whole-number floating values lose their decimal part: 3.0 gives "3" while 3.5 gives "3.5".
     * NaN fails the floor comparison and infinity is excluded explicitly, so both keep their text
     * form. Values beyond long range saturate under Java's narrowing cast, so 1e20 gives
     * Long.MAX_VALUE's digits. Other types go through String.valueOf.
     */
    private String sampleValueCast(Object val) {
        if (val instanceof Double) {
            double d = (Double) val;
            if (d == Math.floor(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        if (val instanceof Float) {
            float f = (Float) val;
            if (f == Math.floor(f) && !Float.isInfinite(f)) {
                return String.valueOf((long) f);
            }
        }
        return String.valueOf(val);
    }

    /**
     * Returns null unless the engine knows the table. The time is the latest non-null modified
     * time among the table's file rows, and null when every row has a null time or any step
     * throws.
     */
    public Date getLastMaterializedTime(String tableId) {
        try {
            IDataTableEngine engine = getDataTableEngine();
            if (engine == null || !engine.existsTableInfo(tableId)) {
                return null;
            }
            // 确认存在物化表信息
            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return null;
            }
            // 从数据表文件表获取修改时间（取最新一条）
            List<DataTableFileEntity> entities = getDataTableFileDao().findByResourceId(tableId);
            if (entities == null || entities.isEmpty()) {
                return null;
            }
            Date latest = null;
            for (DataTableFileEntity entity : entities) {
                Date mt = entity.getModifiedTime();
                if (mt != null && (latest == null || mt.after(latest))) {
                    latest = mt;
                }
            }
            return latest;
        } catch (Exception e) {
            LogUtil.error("Failed to get last materialized time for tableId=" + tableId, e);
            return null;
        }
    }

    private IDataTableEngine getDataTableEngine() {
        if (dataTableEngine == null) {
            // When no factory is registered, the field stays null. The value lookups,
            // getLastMaterializedTime and deleteAnalysisTable check for this null; in preview a
            // null engine surfaces as an exception inside resolveSourceTableInfos, which yields an
            // empty preview.
            IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
            if (factory != null) {
                dataTableEngine = factory.create(dbExecutor);
            }
        }
        return dataTableEngine;
    }

    private AnalysisTableGraphBuilder getGraphBuilder() {
        if (graphBuilder == null) {
            // Created once per instance and reused by every preview call.
            graphBuilder = new AnalysisTableGraphBuilder();
        }
        return graphBuilder;
    }

    private IDataTableFileDao getDataTableFileDao() {
        if (dataTableFileDao == null) {
            dataTableFileDao = new DataTableFileDaoImpl(dbExecutor);
        }
        return dataTableFileDao;
    }

    /**
     * 预览分析表数据
     *
     * @param subjectId 主题域id
     * @param box Box模型对象
     * @param pageSize 每页条数
     * @param offset 分页偏移
     * @return PreviewDataModel 预览数据模型
     */
    public PreviewDataModel preview(String subjectId, AnalysisTableBox box, int pageSize, int offset) {
        // 1. 解析源表信息
        Map<String, TableInfo> sourceTableInfosMap = resolveSourceTableInfos(box);
        // An empty preview is returned instead of an error when there are no TableEntitySource
        // sources or any source cannot be resolved.
        if (sourceTableInfosMap == null || sourceTableInfosMap.isEmpty()) {
            // 源表信息不可用，返回空数据
            return new PreviewDataModel();
        }

        // 2. 获取连接（使用第一个源表的连接）
        TableInfo connectionTableInfo = resolveConnectionTableInfo(sourceTableInfosMap);
        // One source's connection serves the whole ETL run, the reads and the cleanup below.
        if (connectionTableInfo == null) {
            return new PreviewDataModel();
        }

        Connection connection = null;
        String outputTableName = null;

        try {
            // 3. 创建 SourceTableBoxLoader
            SourceTableBoxLoader loader = createSourceTableBoxLoader(subjectId);

            // 4. 构建 GraphRuntimeModel
            PaginationConfig paginationConfig = new PaginationConfig(pageSize, offset);
            // Pagination goes into the ETL model, so paging happens there; the read below selects
            // everything from the output table.
            GraphRuntimeModel model = getGraphBuilder()
                    .build(box, sourceTableInfosMap, loader, subjectId, paginationConfig);

            // 5. 获取连接并执行 ETL
            connection = getDataTableEngine().getConnection(connectionTableInfo);
            // The ETL engine receives a factory wrapped around this single connection, so its
            // output table is visible to the reads and the drop below. FAULT_TOLERANT mode lets it
            // report error columns and skipped filters, which are copied into the model further
            // down.
            SingleConnectionFactory connectionFactory = new SingleConnectionFactory(connection);
            DuckDBETLEngine etlEngine = new DuckDBETLEngine(connectionFactory, ExecutionMode.FAULT_TOLERANT);

            TransformResult etlResult = etlEngine.execute(model);
            // Captured before any read, so the finally block can drop the output table even when
            // reading fails.
            outputTableName = etlResult.getOutputTableName();

            // 6. 读取预览数据（ETL 未给出总量时按 SQL 统计）
            long totalCount = etlResult.getTotalCount() >= 0 ? etlResult.getTotalCount()
                    : countRowsBySql(connection, "SELECT COUNT(*) FROM " + outputTableName);
            // A negative total from the ETL means no total was supplied, so the line above counts
            // the output table with SQL instead.
            String dataSql = "SELECT * FROM " + outputTableName;
            PreviewDataModel previewModel = readPreviewDataByProperties(connection, dataSql, box);

            previewModel.setTotalCount(totalCount);
            // Pages round up: 101 rows at pageSize 20 give ceil(5.05) = 6. A pageSize of 0 or less
            // yields 0 pages rather than dividing by zero.
            previewModel.setTotalPages(pageSize > 0 ? (int) Math.ceil((double) totalCount / (double) pageSize) : 0);

            // Adds names of not-existed properties and, when the entity has calculated properties,
            // the formula check result.
            fillCalcFieldInfo(box.getEntity(), previewModel);
            // 设置 ETL 结果中的容错信息
            if (etlResult.getErrorColumns() != null && !etlResult.getErrorColumns().isEmpty()) {
                previewModel.setErrorColumns(etlResult.getErrorColumns());
            }
            if (etlResult.getSkippedFilters() != null && !etlResult.getSkippedFilters().isEmpty()) {
                previewModel.setSkippedFilters(etlResult.getSkippedFilters());
            }
            return previewModel;

        } catch (Exception e) {
            LogUtil.error("Failed to preview analysis table", e);
            // Unlike the value lookups, which return empty results, preview failures are wrapped
            // in RuntimeException and thrown to the caller.
            throw new RuntimeException("Failed to preview: " + e.getMessage(), e);
        } finally {
            // Cleanup runs only once an output table name exists. The name is compared with each
            // resolved source's physical table name, and on a match nothing is dropped, so a
            // source table is kept. A failed drop is only logged, so it cannot replace the result
            // or the original exception.
            if (connection != null && outputTableName != null) {
                // 仅清理分析表/子表结果表，不清理源表
                boolean isSourceTable = false;
                if (sourceTableInfosMap != null) {
                    for (TableInfo ti : sourceTableInfosMap.values()) {
                        if (ti != null && outputTableName.equals(ti.getTableName())) {
                            isSourceTable = true;
                            break;
                        }
                    }
                }
                if (!isSourceTable) {
                    try {
                        try (Statement cleanStmt = connection.createStatement()) {
                            cleanStmt.execute("DROP TABLE IF EXISTS \"" + outputTableName + "\"");
                        }
                    } catch (Exception cleanupEx) {
                        LogUtil.error("Failed to cleanup ETL output table", cleanupEx);
                    }
                }
            }
            // Closed last, because the drop above still needs the connection.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LogUtil.error("Failed to close connection", e);
                }
            }
        }
    }

    /**
     * Reads the first column of the first row; an empty result yields 0.
     */
    private long countRowsBySql(Connection connection, String sql) throws Exception {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Maps each TableEntitySource's id to the physical name of its first TableInfo; sources of
     * other types are skipped. Returns null as soon as any source has no table info or its lookup
     * throws.
     */
    private Map<String, String> resolveSourceTableNames(AnalysisTableBox box) {
        List<AbstractSource> sources = box.getSources();
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Map<String, String> sourceTableMap = new HashMap<>();
        for (AbstractSource source : sources) {
            if (source instanceof TableEntitySource) {
                TableEntitySource tes = (TableEntitySource) source;
                try {
                    List<TableInfo> tableInfos = getDataTableEngine().getTableInfos(tes.getTableId());
                    if (tableInfos != null && !tableInfos.isEmpty()) {
                        sourceTableMap.put(tes.getId(), tableInfos.get(0).getTableName());
                    } else {
                        LogUtil.info("Source table " + tes.getTableId() + " not yet extracted, returning empty preview");
                        return null;
                    }
                } catch (Exception e) {
                    LogUtil.error("Failed to resolve source table name for tableId=" + tes.getTableId(), e);
                    return null;
                }
            }
        }
        return sourceTableMap;
    }

    /**
     * 解析源表信息（TableInfo）
     *
     * @param box 分析表 Box 模型
     * @return 源表 ID → TableInfo 映射，解析失败返回 null
     */
    private Map<String, TableInfo> resolveSourceTableInfos(AnalysisTableBox box) {
        // Resolves all sources or none: any source that cannot be matched makes the whole result
        // null, which preview turns into empty data. The map is keyed by the source's own id, not
        // its table id, and sources of other types are skipped.
        List<AbstractSource> sources = box.getSources();
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Map<String, TableInfo> sourceTableInfosMap = new HashMap<>();
        for (AbstractSource source : sources) {
            if (source instanceof TableEntitySource) {
                TableEntitySource tes = (TableEntitySource) source;
                try {
                    List<TableInfo> tableInfos = getDataTableEngine().getTableInfos(tes.getTableId());
                    if (tableInfos != null && !tableInfos.isEmpty()) {
                        // With a single TableInfo, a blank entity name is accepted whatever the
                        // source names; a non-blank one must equal the source's entity name
                        // exactly.
                        if (tableInfos.size() == 1) {
                            String subTableName = tableInfos.get(0).getEntityName();
                            if (subTableName == null || subTableName.trim().isEmpty()) {
                                sourceTableInfosMap.put(tes.getId(), tableInfos.get(0));
                            } else if (subTableName.equals(tes.getEntityName())) {
                                sourceTableInfosMap.put(tes.getId(), tableInfos.get(0));
                            } else {
                                LogUtil.error("Source entityName '" + tes.getEntityName()
                                        + "' does not match TableInfo entityName '" + subTableName
                                        + "' for tableId=" + tes.getTableId());
                                return null;
                            }
                        } else {
                            // With several TableInfos, the first one whose entity name equals the
                            // source's is used; a source with a null entity name never matches.
                            TableInfo matched = null;
                            for (TableInfo ti : tableInfos) {
                                if (tes.getEntityName() != null && tes.getEntityName().equals(ti.getEntityName())) {
                                    matched = ti;
                                    break;
                                }
                            }
                            if (matched != null) {
                                sourceTableInfosMap.put(tes.getId(), matched);
                            } else {
                                LogUtil.error("Source entityName '" + tes.getEntityName()
                                        + "' not found in TableInfos for tableId=" + tes.getTableId()
                                        + ". Available: " + getEntityNamesFromTableInfos(tableInfos));
                                return null;
                            }
                        }
                    } else {
                        LogUtil.warn("Source table " + tes.getTableId() + " not yet extracted, returning empty preview");
                        return null;
                    }
                } catch (Exception e) {
                    LogUtil.error("Failed to resolve source table infos for tableId=" + tes.getTableId(), e);
                    return null;
                }
            }
        }
        return sourceTableInfosMap;
    }

    /**
     * Same bracketed, comma-separated format as getEntityNames, used here only for the log
     * message.
     */
    private String getEntityNamesFromTableInfos(List<TableInfo> tableInfos) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < tableInfos.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(tableInfos.get(i).getEntityName());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 创建 SourceTableBoxLoader 实例
     * <p>
     * 委托给 SourceTableDomain.loadSourceTableModelLite 加载源表模型
     * </p>
     *
     * @param subjectId 主题域 ID
     * @return SourceTableBoxLoader 实例
     */
    private SourceTableBoxLoader createSourceTableBoxLoader(String subjectId) {
        // Each load call builds a new SourceTableDomain with the shared services and uses the
        // subject id passed to load. On failure it logs a warning and returns null instead of
        // throwing.
        return new SourceTableBoxLoader() {

            @Override
            public SourceTableBox load(String sid, String tableId) {
                try {
                    SourceTableDomain sourceTableDomain = new SourceTableDomain(
                        dbExecutor, tx, userContext);
                    return sourceTableDomain.loadSourceTableModelLite(sid, tableId);
                } catch (Exception e) {
                    LogUtil.warn("Failed to load SourceTableBox for tableId=" + tableId + ": " + e.getMessage());
                    return null;
                }
            }
        };
    }

    /**
     * 取第一个非空的源表信息，用于获取连接
     *
     * @param sourceTableInfosMap 源表 ID → TableInfo 映射
     * @return 用于连接的 TableInfo，没有时返回 null
     */
    private TableInfo resolveConnectionTableInfo(Map<String, TableInfo> sourceTableInfosMap) {
        // Returns the first non-null value in HashMap iteration order, which is unspecified, so
        // with several sources which one supplies the connection is not fixed.
        if (sourceTableInfosMap == null || sourceTableInfosMap.isEmpty()) {
            return null;
        }
        for (TableInfo tableInfo : sourceTableInfosMap.values()) {
            if (tableInfo != null) {
                return tableInfo;
            }
        }
        return null;
    }

    /**
     * 从 ResultSet 读取预览数据（按属性名匹配列）
     * <p>
     * 使用 box 中的属性定义来确定要读取哪些列，确保字段顺序与属性定义一致。
     * 对于不存在于 ResultSet 中的属性列，填充 null 值。
     * </p>
     */
    private PreviewDataModel readPreviewDataByProperties(Connection connection, String sql, AnalysisTableBox box) throws Exception {
        // Column names and order come from the entity's properties; entries that are not Property
        // instances are skipped, and the alias falls back to the name.
        PreviewDataModel model = new PreviewDataModel();

        // 1. 从 box 获取属性定义列表
        List<String> propNames = new ArrayList<>();
        List<String> propAliases = new ArrayList<>();
        if (box.getEntity() != null && box.getEntity().getProperties() != null) {
            for (Object propObj : box.getEntity().getProperties()) {
                if (propObj instanceof Property) {
                    Property prop = (Property) propObj;
                    propNames.add(prop.getName());
                    propAliases.add(prop.getAlias() != null ? prop.getAlias() : prop.getName());
                }
            }
        }

        // 2. 执行 ETL 输出查询，获取 ResultSet
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            // With no property definitions, columns are taken from the result labels and values
            // are copied raw, without the date conversion applied in the other branch.
            if (propNames.isEmpty()) {
                // 无属性定义，回退到按 ResultSet 原始列读取
                java.sql.ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                List<String> columns = new ArrayList<>(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    columns.add(metaData.getColumnLabel(i + 1));
                }
                model.setColumns(columns);
                while (rs.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    model.addData(row);
                }
            } else {
                // 3. 按 propNames 顺序从 ResultSet 提取数据
                java.sql.ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                // 建立 ResultSet 列标签 → 列索引的映射
                Map<String, Integer> labelToIndex = new HashMap<>(columnCount);
                // A label that occurs twice maps to its later column index, because put overwrites
                // the earlier one.
                for (int i = 1; i <= columnCount; i++) {
                    labelToIndex.put(metaData.getColumnLabel(i), i);
                }

                // 为每个 property 找到对应的 ResultSet 列索引
                int[] columnIndices = new int[propNames.size()];
                for (int i = 0; i < propNames.size(); i++) {
                    // 用属性名匹配 ETL 列名
                    Integer idx = labelToIndex.get(propNames.get(i));
                    if (idx != null) {
                        columnIndices[i] = idx;
                    } else {
                        // 未找到对应列，标记为 -1
                        columnIndices[i] = -1;
                        LogUtil.warn("Preview column not found in ResultSet: property='" + propNames.get(i) 
                                + "', alias='" + propAliases.get(i) + "'");
                    }
                }

                // Headers are the aliases, while matching against the result labels uses the
                // property names.
                model.setColumns(propAliases);

                while (rs.next()) {
                    Object[] row = new Object[propNames.size()];
                    for (int i = 0; i < propNames.size(); i++) {
                        // The check works because JDBC column indices start at 1 and columns not
                        // found were marked -1; such cells stay null.
                        if (columnIndices[i] > 0) {
                            Object val = rs.getObject(columnIndices[i]);
                            // 日期时间类型转换为毫秒时间戳
                            if (val instanceof java.util.Date) {
                                // java.sql.Date and java.sql.Timestamp extend java.util.Date, so
                                // they also take this branch.
                                row[i] = ((java.util.Date) val).getTime();
                            } else if (val instanceof java.time.LocalDate) {
                                // java.sql.Date.valueOf and Timestamp.valueOf read LocalDate and
                                // LocalDateTime in the JVM default time zone, and a LocalDate maps
                                // to local midnight.
                                row[i] = java.sql.Date.valueOf((java.time.LocalDate) val).getTime();
                            } else if (val instanceof java.time.LocalDateTime) {
                                row[i] = java.sql.Timestamp.valueOf((java.time.LocalDateTime) val).getTime();
                            } else {
                                row[i] = val;
                            }
                        } else {
                            row[i] = null;
                        }
                    }
                    model.addData(row);
                }
            }
        }

        return model;
    }

    /**
     * 将不存在的属性和计算字段公式检查结果补充到预览数据结果
     *
     * @param entity    分析实体
     * @param dataModel 预览数据模型
     */
    private void fillCalcFieldInfo(AnalysisEntity entity, PreviewDataModel dataModel) {
        // Properties marked not-existed are reported by name and left out of the formula check.
        // The check still runs whenever any property, existing or not, is a calculation.
        if (entity == null) {
            return;
        }
        List<Property> properties = entity.getProperties();
        if (properties == null || properties.isEmpty()) {
            return;
        }
        boolean hasCalcField = false;
        List<Property> existedProps = new ArrayList<>();
        for (Property property : properties) {
            if (property.isNotExisted()) {
                dataModel.addNotExistedProperty(property.getName());
            } else {
                existedProps.add(property);
            }
            // Any calculated property sets the flag, including one marked not-existed, although
            // that property is left out of the request.
            hasCalcField = hasCalcField || property.isCalculation();
        }
        if (hasCalcField) {
            DesigntimeFormulaDomain.CheckingRequest request = new DesigntimeFormulaDomain.CheckingRequest();
            request.setProperties(existedProps);
            DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
            domain.setI18nContext(userContext.getIi18nContext());
            dataModel.setCalcFieldCheckResponse(domain.checkAllFormula(request));
        }
    }

    /**
     * 查询引用给定表的所有分析表（递归传递依赖）
     *
     * @param subjectId 主题域ID
     * @param tableId   被引用表的主键ID
     * @return 引用该表的分析表资源列表
     */
    public List<ResourcePO> getReferencingAnalysisTables(String subjectId, String tableId) {
        // Resolves transitive referencing ids, then loads their resource rows; no dependents, a
        // null resource list or any exception all yield an empty list.
        try {
            AnalysisTableDependencyResolver resolver = createDependencyResolver();
            List<String> dependentIds = resolver.resolveAllReferencing(subjectId, tableId);
            if (dependentIds == null || dependentIds.isEmpty()) {
                return Collections.emptyList();
            }
            List<ResourcePO> resources = getResourceDomain().listByIds(dependentIds);
            return resources != null ? resources : Collections.emptyList();
        } catch (Exception e) {
            LogUtil.error("Failed to query referencing analysis tables, tableId=" + tableId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Every exception from a new materializer is logged and rethrown as
     * SubjectResourceManagementException carrying the original message; saveAnalysisModel catches
     * this and only warns.
     */
    public void materialize(String subjectId, String tableId) throws SubjectResourceManagementException {
        try {
            AnalysisTableMaterializer materializer = new AnalysisTableMaterializer(dbExecutor, tx, userContext);
            materializer.materialize(subjectId, tableId);
        } catch (Exception e) {
            LogUtil.error("分析表物化失败: " + tableId, e);
            throw new SubjectResourceManagementException("分析表物化失败: " + tableId + ", " + e.getMessage());
        }
    }
}
