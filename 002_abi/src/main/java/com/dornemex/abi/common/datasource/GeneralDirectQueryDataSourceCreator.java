/*
 * Builds the query metadata and a direct-query data source for the one table resource named by
 * tableId. Creating a visitor loads the resource's stored entity XML through the subject DAO. It
 * parses that XML as a single-entity analysis dataset or as a multi-entity source table box,
 * depending on the resource type, and pairs each entity by position with the physical TableInfo
 * list from the data table engine. Each pair becomes a DSMetaEntity holding properties,
 * parent-child dimensions, sub-views and view items; model relations become join metadata, and
 * calc fields stored in the database are added as formula properties. The DSMeta, the design-time
 * entities and a memoized provider for connections, database type and entity-to-table names are
 * handed to a QueryDirectModelDataSourceVisitor, while the table infos, subject DAO, provider and
 * name map are cached on the instance after first use.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.abi.data.domain.visitor.QueryDirectModelDataSourceVisitor;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractDMViewItem;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.DMGroupItemView;
import com.dornemex.abi.data.model.designtime.DMGroupView;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.EntitySubView;
import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSDimensionNecessary;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaCalcProperty;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.meta.DSParentChildDimension;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.abi.datasource.meta.view.DSMetaEntitySubView;
import com.dornemex.abi.datasource.meta.view.DSMetaFieldGroup;
import com.dornemex.abi.datasource.meta.view.DSMetaFieldItem;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.resource.dao.IResourceDao;
import com.dornemex.abi.resource.dao.impl.ResourceDaoImpl;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 通用的直接查询数据源创建器
 * <p>
 * 此类实现了 {@link AbstractDomain.IDirectQueryDataSourceCreator} 接口。
 * </p>
 */
public class GeneralDirectQueryDataSourceCreator extends AbstractImpl implements AbstractDomain.IDirectQueryDataSourceCreator {

    /**
     * Resource id behind every lookup: the table infos, the entity XML stream, the resource type
     * and the calc fields.
     */
    private final String tableId;
    private final IDBExecutor dbExecutor;
    /**
     * Resolved once in the constructor and bound to the same executor as the DAOs; it supplies
     * table infos, connections and the database type name.
     */
    private final IDataTableEngine dataTableEngine;
    /**
     * Optional; when null, the engine overloads without a UserContext are used for table infos and
     * connections.
     */
    private final UserContext userContext;

    /**
     * Built on first request and reused afterwards, so every visitor from this creator shares one
     * provider.
     */
    private IDirectDataSourceProvider dataSourceProvider;
    /**
     * Filled on first access and kept; its order matters because entities are matched to infos by
     * index.
     */
    private List<TableInfo> tableInfoList;
    private ISubjectDao subjectDao;
    /**
     * Entity name to physical table name; stays null while loading fails or finds nothing, so it
     * is recomputed on the next request.
     */
    private Map<String, String> realTableName;

    /**
     * 构造函数。
     *
     * @param dbExecutor 用于执行数据库操作的执行器
     * @param tableId    资源ID
     */
    public GeneralDirectQueryDataSourceCreator(IDBExecutor dbExecutor, String tableId) {
        // Delegates with a null user context, so engine calls go through the overloads that take
        // no context.
        this(dbExecutor, tableId, null);
    }

    /**
     * 构造函数。
     *
     * @param dbExecutor 用于执行数据库操作的执行器
     * @param tableId    资源ID
     * @param userContext 用户上下文
     */
    public GeneralDirectQueryDataSourceCreator(IDBExecutor dbExecutor, String tableId, UserContext userContext) {
        this.tableId = tableId;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;

        // The engine factory comes from the strategy registrar, so the engine implementation is
        // chosen by whichever strategy is registered, not by this class.
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        dataTableEngine = factory.create(dbExecutor);
    }

    /**
     * Lazily creates one SubjectDaoImpl over the shared executor and reuses it for later stream
     * loads.
     */
    private ISubjectDao getSubjectDao() {
        if (subjectDao == null) {
            subjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return subjectDao;
    }

    /**
     * Asks the engine for the table infos only once; later calls return the same list, whether or
     * not a user context was given.
     */
    private List<TableInfo> getTableInfoList() throws AbstractDataSourceException {
        if (tableInfoList == null) {
            if (userContext != null) {
                tableInfoList = dataTableEngine.getTableInfos(tableId, userContext);
            } else {
                tableInfoList = dataTableEngine.getTableInfos(tableId);
            }
        }
        return tableInfoList;
    }

    /**
     * Needs at least one table info; on an empty list get(0) throws IndexOutOfBoundsException.
     */
    private TableInfo getFirstTableInfo() throws AbstractDataSourceException {
        return getTableInfoList().get(0);
    }

    /**
     * 获取直接查询数据源提供者。
     *
     * @return 直接查询数据源提供者实例
     * @throws AbstractDataSourceException 当获取数据源提供者时发生错误
     */
    public IDirectDataSourceProvider createDirectDataSourceProvider() throws AbstractDataSourceException {
        // Later calls return the same provider, so cached state such as the table-name map is
        // shared across visitors.
        if (dataSourceProvider != null) {
            return dataSourceProvider;
        }
        // The anonymous provider reads the outer instance's engine, context and caches instead of
        // copying them.
        dataSourceProvider = new IDirectDataSourceProvider() {

            @Override
            public DirectDataSourceInfo getDirectDataSourceInfo() {
                DirectDataSourceInfo directDataSourceInfo = new DirectDataSourceInfo();
                // Falls back to "UNKNOWN" when the engine reports no name.
                directDataSourceInfo.setDbType(dataTableEngine.getName() != null ? dataTableEngine.getName() : "UNKNOWN");
                return directDataSourceInfo;
            }

            @Override
            public Connection getConnection(long timeout, TimeUnit timeUnit) throws AbstractDataSourceException {
                if (userContext != null) {
                    // Both branches open the connection against the first table info, even when
                    // the resource spans several tables.
                    return dataTableEngine.getConnection(getFirstTableInfo(), userContext);
                } else {
                    return dataTableEngine.getConnection(getFirstTableInfo());
                }
            }

            @Override
            public Map<String, String> getRealTableNameMap() throws AbstractDataSourceException {
                // The map is computed only while the field is still null; a successful result is
                // kept for all later calls.
                if (realTableName == null) {
                    // try-with-resources closes the stream; a null stream skips parsing and leaves
                    // the field null.
                    try (InputStream entityStream = getSubjectDao().loadDataTableStream(tableId)) {
                        if (entityStream != null) {
                            List<TableInfo> infos = getTableInfoList();
                            // The resource type picks the XML model to parse; a failed type lookup
                            // counts as a plain source table.
                            boolean isAnalysis = isAnalysisTableResource();
                            if (isAnalysis) {
                                // 数据集资源：从 AnalysisTableBox 获取单个实体
                                IXmlElement rootXml = XmlUtil.loadRootElement(entityStream);
                                AnalysisTableBox analysisBox = new AnalysisTableBox();
                                analysisBox.fromXml(rootXml);
                                // An analysis dataset has one entity, mapped to the first info's
                                // table; e.g. entity "sales" with first info table "T_X" gives
                                // {sales=T_X}.
                                if (analysisBox.getEntity() != null && !infos.isEmpty()) {
                                    Map<String, String> nameMap = new HashMap<>(1);
                                    nameMap.put(analysisBox.getEntity().getName(), infos.get(0).getTableName());
                                    realTableName = nameMap;
                                }
                            } else {
                                // 普通表格资源：从 SourceTableBox 获取多个实体
                                SourceTableBox box = new SourceTableBox();
                                box.fromEntityXml(XmlUtil.loadRootElement(entityStream));
                                if (box.getEntities() != null && box.getEntities().size() > 0 && infos.size() > 0) {
                                    Map<String, String> nameMap = new HashMap<>(box.getEntities().size());
                                    // Pairs entities and infos by position up to the shorter list;
                                    // with 3 entities and 2 infos only the first two entities get
                                    // a table name.
                                    for (int i = 0; i < infos.size() && i < box.getEntities().size(); ++i) {
                                        TableInfo tableInfo = infos.get(i);
                                        AbstractEntity abstractEntity = box.getEntities().get(i);
                                        nameMap.put(abstractEntity.getName(), tableInfo.getTableName());
                                    }
                                    realTableName = nameMap;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any load or parse failure returns a fresh empty map without caching it,
                        // so the next call tries again.
                        return new HashMap<>();
                    }
                }
                return realTableName;
            }
        };
        return dataSourceProvider;
    }

    /**
     * 创建元数据访问器。
     *
     * @return 元数据访问器实例
     */
    @Override
    public IMetaVisitor createMetaVisitor() throws AbstractDataSourceException {
        // Returns a full data source visitor; each call rebuilds the metadata from the stored XML
        // and the database.
        return createDataSourceVisitor();
    }

    /**
     * 创建数据源访问器。
     *
     * @return 数据源访问器实例
     */
    @Override
    public IDataSourceVisitor createDataSourceVisitor() throws AbstractDataSourceException {
        DSMeta dSMeta = new DSMeta();
        // When the stream is null, both entity lists stay empty and the visitor is built over
        // metadata with no entities.
        try (InputStream entityStream = getSubjectDao().loadDataTableStream(tableId)) {
            List<AbstractEntity> entityList = new ArrayList<>();
            List<DSMetaEntity> metaEntities = new ArrayList<>();
            if (entityStream != null) {
                List<TableInfo> infos = getTableInfoList();
                boolean isAnalysisTable = isAnalysisTableResource();
                if (isAnalysisTable) {
                    // 数据集资源：从 AnalysisTableBox 获取单个实体
                    IXmlElement rootXml = XmlUtil.loadRootElement(entityStream);
                    AnalysisTableBox analysisBox = new AnalysisTableBox();
                    analysisBox.fromXml(rootXml);
                    AbstractEntity entity = analysisBox.getEntity();
                    if (entity != null) {
                        // The analysis entity is paired with the first table info, and no
                        // relations are built on this path.
                        metaEntities.add(buildDSMetaEntity(infos.get(0), entity));
                        entityList.add(entity);
                    }
                } else {
                    // 普通表格资源：从 SourceTableBox 获取多个实体
                    SourceTableBox box = new SourceTableBox();
                    box.fromEntityXml(XmlUtil.loadRootElement(entityStream));
                    // The multi-entity branch needs more than one entity and more than one info;
                    // e.g. 2 entities with 1 info falls through to the single box.getEntity()
                    // paired with the first info.
                    if (box.getEntities() != null && box.getEntities().size() > 1 && infos.size() > 1) {
                        for (int i = 0; i < infos.size() && i < box.getEntities().size(); ++i) {
                            metaEntities.add(buildDSMetaEntity(infos.get(i), box.getEntities().get(i)));
                            entityList.add(box.getEntities().get(i));
                        }
                    } else {
                        metaEntities.add(buildDSMetaEntity(infos.get(0), box.getEntity()));
                        entityList.add(box.getEntity());
                    }
                    // Relations are resolved against the meta entities just built, so this must
                    // come after they are created.
                    List<DSMetaRelation> dsMetaRelations = buildDSMetaRelations(box, metaEntities);
                    dSMeta.setRelations(dsMetaRelations);
                }
            }
            // Calc fields are added after relations were resolved, so relations see only regular
            // properties; they are added before the entities are stored on DSMeta.
            injectCalcFieldsToDSMeta(dSMeta, metaEntities);
            dSMeta.setEntities(metaEntities);
            // The visitor gets the memoized provider, sharing connection and table-name logic with
            // other visitors from this creator.
            return new QueryDirectModelDataSourceVisitor(dSMeta, entityList, createDirectDataSourceProvider());
        } catch (AbstractDataSourceException e) {
            throw e;
        } catch (AbstractIntegratedException | SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException | XmlParsingException | ModelParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将数据库中的自定义计算字段注入到 DSMetaEntity 的属性列表中
     * <p>
     * 按 table_id 从 T_ABI_TABLE_CALC_FIELD 查询计算字段，按 sub_table_name 分组后
     * 将其转换为 DSMetaCalcProperty 并注入到对应的 DSMeta 实体中。
     * </p>
     *
     * @param dSMeta      DS元数据
     * @param metaEntities 已构建的元实体列表
     */
    private void injectCalcFieldsToDSMeta(DSMeta dSMeta, List<DSMetaEntity> metaEntities) {
        // Query failures come back as an empty list, in which case no calc fields are added.
        List<CalcField> calcFields = queryCalcFields();
        if (calcFields == null || calcFields.isEmpty()) {
            return;
        }

        // 构建字段名到实体名的映射（用于将公式展开为 [实体名.字段名] 格式）
        Map<String, String> fieldNameEntityNameMap = new HashMap<>();
        for (DSMetaEntity metaEntity : metaEntities) {
            for (DSMetaProperty property : metaEntity.getProperties()) {
                fieldNameEntityNameMap.put(property.getName(), metaEntity.getName());
            }
        }

        // 按 sub_table_name 分组计算字段
        Map<String, List<CalcField>> calcFieldMap = new HashMap<>();
        for (CalcField cf : calcFields) {
            String subName = cf.getSubTableName();
            // Fields with a null or empty sub table name are grouped under the key "" as fields
            // shared by entities.
            if (subName == null || subName.isEmpty()) {
                subName = "";
            }
            List<CalcField> list = calcFieldMap.get(subName);
            if (list == null) {
                list = new ArrayList<>();
                calcFieldMap.put(subName, list);
            }
            list.add(cf);
        }

        // 将计算字段注入到对应的实体中
        for (DSMetaEntity entity : metaEntities) {
            String entityName = entity.getName();
            List<CalcField> matched = calcFieldMap.get(entityName);
            // An entity with its own group uses only that group; e.g. entity "orders" with no
            // "orders" group gets the "" group, while a null-named entity gets nothing.
            if (matched == null && entityName != null && !entityName.isEmpty()) {
                // 实体没有专属的计算字段时，使用未指定 sub_table_name 的字段
                matched = calcFieldMap.get("");
            }
            if (matched != null) {
                for (CalcField cf : matched) {
                    // 检查是否已存在同名属性，避免重复注入
                    boolean exists = false;
                    for (DSMetaProperty prop : entity.getProperties()) {
                        if (cf.getName().equals(prop.getName())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // Qualification uses the map built from regular properties before any
                        // injection, so calc fields never resolve to other calc fields.
                        DSMetaCalcProperty dsMetaCalcProperty = calcFieldToDSMetaProperty(cf, fieldNameEntityNameMap);
                        entity.getProperties().add(dsMetaCalcProperty);
                    }
                }
            }
        }
    }

    /**
     * 将 CalcField 转换为 DSMetaCalcProperty
     *
     * @param cf              计算字段对象
     * @param fieldNameEntityNameMap 字段名到实体名的映射
     * @return DSMetaCalcProperty 实例
     */
    private static DSMetaCalcProperty calcFieldToDSMetaProperty(CalcField cf, Map<String, String> fieldNameEntityNameMap) {
        // 推断数据类型：从 CalcField 的 DesigningDataType 转换
        DataType dsType;
        // The stored design-time type is converted to the runtime type; a missing type defaults to
        // NUMBER.
        if (cf.getType() != null) {
            dsType = DataTypeToDesigningDataType.designtimeToRuntime(cf.getType());
        } else {
            dsType = DataType.NUMBER;
        }

        // The name serves as both name and alias; the property is visible with precision 0.
        DSMetaCalcProperty prop = new DSMetaCalcProperty(
                cf.getName(),       // name - 展示字段名
                cf.getName(),       // alias - 别名
                dsType,             // type
                cf.getNumFormat(),  // formatString
                false,              // hidden - 自定义计算字段默认可见
                0                   // precision
        );
        /* 将公式中的字段名拼接成 [实体名.字段名] 格式
         * 例如：公式中引用了 economy_sales_report_log 实体的 customer_code 字段，
         * 则转换为 [economy_sales_report_log.customer_code]
         */
        String qualifiedFormula = qualifyFormulaFields(cf.getFormula(), fieldNameEntityNameMap);
        prop.setFormula(qualifiedFormula);
        // e.g. formula "[a]+[b]" with only a known in entity E becomes "[E.a]+[b]" with
        // dependencies {E.a, b}.
        prop.setDependence(extractFormulaDependencies(qualifiedFormula));
        prop.setUserCreated(true);
        return prop;
    }


    /**
     * 将公式中引用的字段名展开为 [实体名.字段名] 格式
     * <p>
     * 例如：公式中引用了 economy_sales_report_customer_map 实体的 region_code 字段，
     * 则转换为 [economy_sales_report_customer_map.region_code]
     * </p>
     *
     * @param formula 原始公式字符串
     * @param fieldNameEntityNameMap 字段名到实体名的映射（用于将字段名转换为 entityName.fieldName 格式）
     * @return 展开后的公式字符串
     */
    private static String qualifyFormulaFields(String formula, Map<String, String> fieldNameEntityNameMap) {
        // A null or empty formula, or an empty mapping, is returned unchanged.
        if (formula == null || formula.isEmpty() || fieldNameEntityNameMap == null || fieldNameEntityNameMap.isEmpty()) {
            return formula;
        }
        // Each bracketed reference is rewritten in place; text between matches is copied as it
        // stands by appendReplacement and appendTail.
        Matcher matcher = FORMULA_FIELD_PATTERN.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String fieldRef = matcher.group(1);
            String replacement;
            // A reference that contains a dot is treated as already qualified and is rebuilt
            // unchanged.
            if (fieldRef.indexOf('.') >= 0) {
                // 已经是 [实体名.字段名] 格式，保持不变
                replacement = "[" + fieldRef + "]";
            } else {
                // 纯字段名，需要展开为 [实体名.字段名] 格式
                String entityName = fieldNameEntityNameMap.get(fieldRef);
                if (entityName != null && !entityName.isEmpty()) {
                    replacement = "[" + entityName + "." + fieldRef + "]";
                } else {
                    // 映射中找不到对应实体，保持原样
                    replacement = "[" + fieldRef + "]";
                }
            }
            // quoteReplacement stops a '$' or backslash in a name from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match; with no match the whole formula is copied.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 查询数据库中的计算字段
     *
     * @return 计算字段列表
     */
    private List<CalcField> queryCalcFields() {
        try {
            // Selects all calc fields stored for this resource, with tableId passed as a bind
            // parameter.
            String sql = "SELECT FID, FRESOUREID, FSUBTABLENAME, FNAME, FTYPE, FFORMULA, "
                    + "FCREATETIME, FMODIFIEDTIME, FBIZDESC, FNUMFORMAT "
                    + "FROM T_ABI_TABLE_CALC_FIELD WHERE FRESOUREID = ?";
            return dbExecutor.query(sql, new Object[]{tableId}, new ResultHandler<List<CalcField>>() {
                @Override
                public List<CalcField> handle(ResultSet rs) throws SQLException {
                    List<CalcField> list = new ArrayList<>();
                    while (rs.next()) {
                        CalcField cf = new CalcField();
                        cf.setId(rs.getString("FID"));
                        cf.setTableId(rs.getString("FRESOUREID"));
                        cf.setSubTableName(rs.getString("FSUBTABLENAME"));
                        cf.setName(rs.getString("FNAME"));
                        String typeValue = rs.getString("FTYPE");
                        // The stored type string is mapped to a DesigningDataType; a null result
                        // later defaults to NUMBER.
                        cf.setType(DesigningDataType.getByValue(typeValue));
                        cf.setFormula(rs.getString("FFORMULA"));
                        cf.setCreateTime(rs.getTimestamp("FCREATETIME"));
                        cf.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
                        cf.setBizDesc(rs.getString("FBIZDESC"));
                        cf.setNumFormat(rs.getString("FNUMFORMAT"));
                        list.add(cf);
                    }
                    return list;
                }
            });
        } catch (Exception e) {
            // Any exception, SQL errors included, is swallowed and yields an immutable empty list.
            return Collections.emptyList();
        }
    }

    /** formula中用[]括起的字段名 例： [dimension_name] */
    private static final Pattern FORMULA_FIELD_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    /**
     * 从 formula 中提取依赖的字段引用集合，返回方括号内的内容，例如 organization.region_name
     *
     * @param formula 原始公式字符串
     * @return 依赖字段引用集合（如 {"organization.region_name"}）
     */
    private static Set<String> extractFormulaDependencies(String formula) {
        if (formula == null || formula.isEmpty()) {
            // Returns an immutable empty set for a null or empty formula.
            return Collections.emptySet();
        }
        // LinkedHashSet keeps first-appearance order and drops repeats; e.g. "[x]+[x]*[y]" gives
        // {x, y}.
        Set<String> deps = new LinkedHashSet<>();
        Matcher matcher = FORMULA_FIELD_PATTERN.matcher(formula);
        while (matcher.find()) {
            String fieldRef = matcher.group(1);
            deps.add(fieldRef);
        }
        return deps;
    }

    /**
     * 创建数据源访问器；不使用缓存，忽略缓存键。
     *
     * @param key 缓存键
     * @return 数据源访问器实例
     */
    @Override
    public IDataSourceVisitor createCachedDataSourceVisitor(String key) throws AbstractDataSourceException {
        // The key is not used; this builds an uncached visitor exactly like
        // createDataSourceVisitor.
        return createDataSourceVisitor();
    }

    /**
     * 判断当前表ID对应的资源是否是数据集类型。
     * <p>
     * 通过查询资源的类型来判断，查询失败时视为非数据集。
     * </p>
     *
     * @return true 如果是数据集资源
     */
    private boolean isAnalysisTableResource() {
        try {
            // A new DAO per call; a missing resource or any exception returns false, so callers
            // parse the XML as a SourceTableBox.
            IResourceDao resourceDao = new ResourceDaoImpl(dbExecutor);
            ResourcePO resource = resourceDao.getById(tableId);
            if (resource == null) {
                return false;
            }
            // The constant's code is on the left of equals, so a null resource type compares as
            // false.
            return ResourceType.DATA_ANALYSIS.getCode().equals(resource.getType());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从 TableInfo 和 AbstractEntity 构建 DSMetaEntity。
     * <p>
     * 实体名和别名取自设计期实体定义。
     * </p>
     *
     * @param tableInfo 物理表信息
     * @param modelEntity 设计期实体定义
     * @return DSMetaEntity 实例
     */
    public static DSMetaEntity buildDSMetaEntity(TableInfo tableInfo, AbstractEntity modelEntity) {
        DSMetaEntity dsMetaEntity = new DSMetaEntity(modelEntity.getName(), modelEntity.getAlias());
        dsMetaEntity.setParentName(modelEntity.getParentName());
        // Shared property-name index, filled by createProperty and read by the later steps, so the
        // call order matters: only selected properties can back dimensions and field items.
        Map<String, DSMetaProperty> erPropertyMap = new HashMap<>();
        createProperty(modelEntity, dsMetaEntity, erPropertyMap);
        createParild(modelEntity, dsMetaEntity, erPropertyMap);
        createEntitySubView(modelEntity, dsMetaEntity, erPropertyMap);
        createViewItem(modelEntity, dsMetaEntity, erPropertyMap);
        return dsMetaEntity;
    }

    private List<DSMetaRelation> buildDSMetaRelations(SourceTableBox box, List<DSMetaEntity> metaEntities) {
        Map<String, DSMetaEntity> erEntityMap = new HashMap<>();
        // 属性索引 Entity -> PropertyName -> Property
        Map<String, Map<String, DSMetaProperty>> erEntitiyPropertyMap = new HashMap<>();
        for (DSMetaEntity metaEntity:metaEntities){
            // Indexes each entity's properties by name; Collectors.toMap throws
            // IllegalStateException if one entity has two properties with the same name.
            Map<String, DSMetaProperty> dsMetaPropertyMap = metaEntity.getProperties().stream().collect(Collectors.toMap(p -> p.getName(), t -> t));
            // If two entities have the same name, the later one replaces the earlier in both
            // indexes.
            erEntityMap.put(metaEntity.getName(),metaEntity);
            erEntitiyPropertyMap.put(metaEntity.getName(), dsMetaPropertyMap);
        }

        List<Relation> relations = box.getRelations();
        List<DSMetaRelation> erRelations = new ArrayList<>(relations.size());
        for (int index = 0; index < relations.size(); index++) {
            Relation modelRelation = relations.get(index);
            String fromEntityName = modelRelation.getFromEntity();
            String toEntityName = modelRelation.getToEntity();

            String fromPropertyName = modelRelation.getFromProperty();
            String toPropertyName = modelRelation.getToProperty();
            DSMetaEntity fromEntity = erEntityMap.get(fromEntityName);
            DSMetaEntity toEntity = erEntityMap.get(toEntityName);

            // A relation naming an unknown entity is skipped; an unknown property name on a known
            // entity gives a null property.
            if (erEntitiyPropertyMap.get(fromEntityName) == null || erEntitiyPropertyMap.get(toEntityName) == null) {
                continue;
            }
            DSMetaProperty frmoProperty = erEntitiyPropertyMap.get(fromEntityName).get(fromPropertyName);
            DSMetaProperty toProperty = erEntitiyPropertyMap.get(toEntityName).get(toPropertyName);
            // The relation's position in the box list is passed as its index, so skipped relations
            // leave gaps; e.g. skipping the second of three gives indexes 0 and 2.
            erRelations.add(new DSMetaRelation(fromEntity, toEntity, frmoProperty, toProperty, selectRelationType(modelRelation), selectJoinType(modelRelation), index));
        }

        LogUtil.info("buildDSMetaRelations 生成关系数量：" + erRelations.size() + " metaEntities数量：" + metaEntities.size());

        return erRelations;
    }

    /**
     * Maps the per-side keep flags: both set gives FullJoin, only the from side LeftJoin, only the
     * to side RightJoin, neither InnerJoin.
     */
    private static DSMetaRelation.DSMetaJoinType selectJoinType(Relation modelRelation) {
        DSMetaRelation.DSMetaJoinType joinType = null;
        if (modelRelation.isFromPointKeepFifthWheel() && modelRelation.isToPointKeepFifthWheel()) {
            joinType = DSMetaRelation.DSMetaJoinType.FullJoin;
        } else if (modelRelation.isFromPointKeepFifthWheel() && !modelRelation.isToPointKeepFifthWheel()) {
            joinType = DSMetaRelation.DSMetaJoinType.LeftJoin;
        } else if (!modelRelation.isFromPointKeepFifthWheel() && modelRelation.isToPointKeepFifthWheel()) {
            joinType = DSMetaRelation.DSMetaJoinType.RightJoin;
        } else {
            joinType = DSMetaRelation.DSMetaJoinType.InnerJoin;
        }
        return joinType;
    }

    private static DSMetaRelation.DSMetaRelationType selectRelationType(Relation modelRelation) {
        // Maps cardinality one to one; any other constant returns null, and a null value would
        // make the switch throw NullPointerException.
        switch (modelRelation.getRelated()) {
            case From1To1:
                return DSMetaRelation.DSMetaRelationType.oneToOne;
            case From1ToN:
                return DSMetaRelation.DSMetaRelationType.oneToN;
            case FromNTo1:
                return DSMetaRelation.DSMetaRelationType.nToOne;
            default:
                return null;
        }
    }

    /**
     * Only selected properties are converted; unselected ones are left out of both the entity and
     * the lookup map.
     */
    private static void createProperty(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        for (Property dmProperty : modelEntity.getProperties()) {
            if (!dmProperty.isSelected()) {
                continue;
            }
            DSMetaProperty dsMetaProperty = createProperty(dmProperty);
            erPropertyMap.put(dsMetaProperty.getName(), dsMetaProperty);
            dsMetaEntity.getProperties().add(dsMetaProperty);
        }
    }

    private static DSMetaProperty createProperty(Property property) {
        // The output data type is converted from design-time to runtime the same way as for calc
        // fields.
        DataType outputDataType = DataTypeToDesigningDataType.designtimeToRuntime(property.getOutputDataType());
        String propertyName = property.getName();
        DSMetaProperty dsMetaProperty = new DSMetaProperty(propertyName, property.getAlias(), outputDataType
                , property.getFormatString(), !property.isSelected(), property.getPrecision());
        dsMetaProperty.setPreAggregation(property.isPreAgg());
        dsMetaProperty.setGroup(property.getGroup());
        return dsMetaProperty;
    }

    private static void createParild(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<Parild> parilds = modelEntity.getParilds();
        if (parilds == null || parilds.isEmpty()) {
            return;
        }
        for (Parild parild : modelEntity.getParilds()) {
            DSParentChildDimension dsParentChildDimension = new DSParentChildDimension();
            dsParentChildDimension.setName(parild.getName());
            dsParentChildDimension.setAlias(parild.getAlias());

            Parild.Necessary necessary = parild.getNecessary();
            // Any value other than Indispensable, null included, becomes RootRepresented.
            if (Parild.Necessary.Indispensable == necessary) {
                dsParentChildDimension.setNecessary(DSDimensionNecessary.Indispensable);
            } else {
                dsParentChildDimension.setNecessary(DSDimensionNecessary.RootRepresented);
            }

            // If the id field or the parent id field is not a selected property, the loop
            // continues before the dimension is added, so that dimension is left out.
            DSMetaProperty dsMetaProperty = erPropertyMap.get(parild.getIdField());
            if (dsMetaProperty == null) {
                continue;
            }
            // Each field the dimension uses is regrouped under the dimension's name, overriding
            // the group copied in createProperty.
            dsMetaProperty.setGroup(parild.getName());
            dsParentChildDimension.setIdFieldName(parild.getIdField());

            dsMetaProperty = erPropertyMap.get(parild.getParentIdField());
            if (dsMetaProperty == null) {
                continue;
            }
            dsMetaProperty.setGroup(parild.getName());
            dsParentChildDimension.setParentIdFieldName(parild.getParentIdField());

            // If the display field is not a known property, it falls back to the id field.
            dsMetaProperty = erPropertyMap.get(parild.getDefaultDisplayField());
            if (dsMetaProperty == null) {
                // 找不到默认展示字段时，设置为Id字段
                dsParentChildDimension.setDisplayFieldName(parild.getIdField());
            } else {
                dsParentChildDimension.setDisplayFieldName(parild.getDefaultDisplayField());
                dsMetaProperty.setGroup(parild.getName());
            }

            dsMetaProperty = erPropertyMap.get(parild.getSortAccordingField());
            // The sort field falls back to the display field; e.g. with neither a display nor a
            // sort field, both end up as the id field.
            if (dsMetaProperty == null) {
                // 使用展示字段
                dsParentChildDimension.setSortAccordingFieldName(dsParentChildDimension.getDisplayFieldName());
            } else {
                dsParentChildDimension.setSortAccordingFieldName(parild.getSortAccordingField());
                dsMetaProperty.setGroup(parild.getName());
            }


            // The dimension list is created on first use, so entities without dimensions keep
            // whatever the constructor set.
            if (dsMetaEntity.getParentChildDimensions() == null) {
                dsMetaEntity.setParentChildDimensions(new ArrayList<>());
            }
            dsMetaEntity.getParentChildDimensions().add(dsParentChildDimension);
        }
    }

    /**
     * Sub-views are built recursively, starting with the entity alias as the parent alias.
     */
    private static void createEntitySubView(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<EntitySubView> entitySubViews = modelEntity.getSubViews();
        if (entitySubViews != null) {
            String entityAlias = modelEntity.getAlias();
            for (EntitySubView childEntitySubView : entitySubViews) {
                DSMetaEntitySubView childSubView = createEntitySubView(entityAlias, childEntitySubView, erPropertyMap);
                dsMetaEntity.getSubViews().add(childSubView);
            }
        }
    }

    private static void createViewItem(AbstractEntity modelEntity, DSMetaEntity dsMetaEntity, Map<String, DSMetaProperty> erPropertyMap) {
        List<AbstractDMViewItem> viewItems = modelEntity.getViewItems();
        if(viewItems!=null){
            for (AbstractDMViewItem viewItem:viewItems){
                AbstractDSViewItem dsViewItem = createViewItem(viewItem, erPropertyMap);
                if (dsViewItem != null) {
                    dsMetaEntity.getViewItems().add(dsViewItem);
                }
            }
        }
    }

    /**
     * Depth-first: nested sub-views are added before this view's own field items, and both use the
     * same property map.
     */
    private static DSMetaEntitySubView createEntitySubView(String parentEntityAlias, EntitySubView entitySubView, Map<String, DSMetaProperty> erPropertyMap) {
        String entitySubViewAlias = entitySubView.getAlias();
        DSMetaEntitySubView subView = new DSMetaEntitySubView(entitySubView.getName(), entitySubViewAlias, entitySubView.getDSSubViewType());
        List<EntitySubView> entitySubViews = entitySubView.getSubViews();
        if(entitySubViews!=null){
            for (EntitySubView childEntitySubView:entitySubViews){
                DSMetaEntitySubView childSubView = createEntitySubView(entitySubViewAlias, childEntitySubView, erPropertyMap);
                subView.addSubView(childSubView);
            }
        }

        List<AbstractDMViewItem> viewItems = entitySubView.getViewItems();
        if(viewItems!=null){
            for (AbstractDMViewItem viewItem : viewItems) {
                AbstractDSViewItem dsViewItem = createViewItem(viewItem, erPropertyMap);
                if (dsViewItem != null) {
                    subView.addViewItem(dsViewItem);
                }
            }
        }

        return subView;
    }


    /**
     * A group view turns every child into a field item by name without checking the map; any other
     * item is cast to DMGroupItemView and kept only if a selected property of that name exists.
     */
    private static AbstractDSViewItem createViewItem(AbstractDMViewItem viewItem, Map<String, DSMetaProperty> erPropertyMap) {
        if (viewItem instanceof DMGroupView) {
            DMGroupView dmGroupView = (DMGroupView)viewItem;
            DSMetaFieldGroup dsMetaFieldGroup = new DSMetaFieldGroup(dmGroupView.getName(), dmGroupView.getAlias());
            List<DMGroupItemView> itemViews = dmGroupView.getItems();
            if (itemViews != null) {
                for (DMGroupItemView dmGroupItemView : itemViews) {
                    DSMetaFieldItem dsMetaFieldItem = new DSMetaFieldItem(dmGroupItemView.getName());
                    dsMetaFieldGroup.addField(dsMetaFieldItem);
                }
            }
            return dsMetaFieldGroup;
        } else {
            DMGroupItemView dmGroupItemView = (DMGroupItemView)viewItem;
            DSMetaProperty dsMetaProperty = erPropertyMap.get(viewItem.getName());
            if (dsMetaProperty == null) {
                // Returning null makes callers drop the item, so view items never point at missing
                // or unselected properties.
                return null;
            } else {
                DSMetaFieldItem dsMetaFieldItem = new DSMetaFieldItem(dmGroupItemView.getName());
                return dsMetaFieldItem;
            }
        }
    }
}
