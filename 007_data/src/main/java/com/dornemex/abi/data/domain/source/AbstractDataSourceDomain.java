/*
 * Base behaviour for a data source domain. Subclasses implement the abstract members that list
 * entities, count rows, preview, describe and extract data. Most other members are hooks with
 * empty, constant or unsupported defaults for subclasses to override. Static helpers turn one
 * fetched row into output in a fixed order: convert selected columns to their output types,
 * evaluate calculated properties, apply the filter that was not pushed down, then lay the values
 * out in output-property order, with extra formatting for previews. Instance helpers bring a local
 * entity's properties and tree properties in line with a live entity, and collect the macro
 * references of a source.
 */
package com.dornemex.abi.data.domain.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.visitor.AbstractUnionEntityDirectModelDataSourceVisitor;
import com.dornemex.abi.data.domain.visitor.EntitySingleDataSourceVisitorDelegate;
import com.dornemex.abi.data.domain.visitor.SingleEntityDirectModelDataSourceVisitor;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.CustomSystemVarValue;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.TreeProperty;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.formula.FormulaExecuteContext;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.LogicalFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.process.FixEntityFilterItemWithParentRuntimeProcess;
import com.dornemex.abi.data.model.runtime.process.IParentEntityFilterProcessor;
import com.dornemex.abi.data.model.runtime.process.ITreePropertyProcessor;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.util.AbstractConverter;
import com.dornemex.abi.data.util.PropertyAssociateNameKeySelector;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.macro.domain.DesignTimeMacroRegister;
import com.dornemex.abi.macro.domain.ICollectBizMetaSourceRefMacro;
import com.dornemex.abi.macro.util.MacroFormatHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The class declares no fields, so calls share no instance state. Every permission check here is
 * empty and accepts everything unless a subclass overrides it.
 */
public abstract class AbstractDataSourceDomain {

    /**
     * 获可用的entity
     *
     * @param userContext
     * @param source
     * @return
     * @throws AbstractSourceException
     */
    public abstract AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractSourceException, AbstractIntegratedException;

    /**
     * 检测源实体访问权限
     * 如有权限访问,什么都不操作
     * 如无权限访问,直接抛出异常
     *
     * @param userContext
     * @throws NoEntityPermissionException
     * @throws EntityPermissionServiceException
     */
    public void checkEntityPermission(UserContext userContext, Entity entity) throws NoEntityPermissionException, EntityPermissionServiceException {
        // Uses the current user's id as the owner and delegates to the owner-based overload. That
        // overload is empty here, so without an override no check happens.
        checkEntityPermission(userContext, entity, userContext.getUserId());
    }

    /**
     * 检测源实体访问权限
     * 如有权限访问,什么都不操作
     * 如无权限访问,直接抛出异常
     *
     * @param userContext
     * @throws NoEntityPermissionException
     * @throws EntityPermissionServiceException
     */
    public void checkEntityPermission(UserContext userContext, Entity entity, String owner) throws NoEntityPermissionException, EntityPermissionServiceException {

    }

    /**
     * 检测指定数据源中的表是否为虚拟表、源数据权限检查之类
     * 若不被认可，直接抛出错误
     *
     * @param userContext
     * @throws AbstractException
     */
    public void checkSourcePermission(UserContext userContext, Entity entity, String owner, boolean isSchedule) throws AbstractException {
    }

    /**
     * 异步数据流程中遇到权限问题时验证 entity 权限
     *
     * @param userContext
     * @throws NoEntityPermissionException
     */
    public void checkEntityPermission(UserContext userContext, Entity entity, AbstractSource source)
            throws NoEntityPermissionException {

    }

    /**
     * 检测数据库中心访问权限
     * 如有权限访问,什么都不操作
     * 如无权限访问,直接抛出异常
     *
     * @param userContext
     * @param entity
     * @throws DBCenterNoPermissionException
     * @throws DBCenterOwnerNoPermissionException
     */
    public void checkDBCenterPermission(UserContext userContext, Entity entity, AbstractSource source) throws DBCenterNoPermissionException, DBCenterOwnerNoPermissionException {
        // The source argument is ignored. The current user's id is passed as owner to the overload
        // below, which does nothing by default.
        checkDBCenterPermission(userContext, entity, userContext.getUserId());
    }

    /**
     * 检测数据库中心访问权限
     * 如有权限访问,什么都不操作
     * 如无权限访问,直接抛出异常
     *
     * @param userContext
     * @param entity
     * @throws DBCenterNoPermissionException
     * @throws DBCenterOwnerNoPermissionException
     */
    public void checkDBCenterPermission(UserContext userContext, Entity entity, String owner) throws DBCenterNoPermissionException, DBCenterOwnerNoPermissionException {

    }

    /**
     * 查询是否支持实体修复是否支持在定时器执行
     *
     * @return
     */
    public boolean supportEntityFixOnSchedule() {
        // By default entities are not fixed during scheduled runs. A subclass returns true to
        // allow it.
        return false;
    }

    /**
     * 查询当前实体是否支持轻分析
     */
    public void checkSupportQingAnalysis(UserContext userContext, Entity entity) throws EntityNotSupportAnalysisException {

    }

    /**
     * 获取实体默认标题
     *
     * @param userContext 上下文
     * @param entity      实体
     * @return 实体标题
     */
    public String getEntityTitle(UserContext userContext, AbstractEntity entity) {
        // The title is the localized prefix, a colon, then the associate name. For example, prefix
        // "P" and associate name "orders" give "P:orders".
        String tips = Messages.getMLS(userContext.getIi18nContext(), "initialName", "初始名称", Messages.ProjectName.ABI_DATA);
        return tips + ":" + entity.getAssociateName();
    }

    /**
     * 获取数据条数
     *
     * @param userContext
     * @param runtimeEntity
     * @return
     * @throws AbstractSourceException
     */
    public abstract long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException,
            AbstractIntegratedException;

    /**
     * 获得数据源预览效果
     *
     * @param userContext
     * @param runtimeEntity 运行时源表
     * @param count         预览记录条数
     * @return
     */
    public abstract PreviewDataModel getPreviewData(UserContext userContext,
                                                    RuntimeEntity runtimeEntity, int count) throws AbstractSourceException,
            AbstractIntegratedException;

    /**
     * 获取预览数据 支持分页
     *
     * @param userContext
     * @param runtimeEntity
     * @param count
     * @param offset
     * @return
     * @throws AbstractSourceException
     * @throws AbstractIntegratedException
     */
    public PreviewDataModel getPreviewData(UserContext userContext,
                                           RuntimeEntity runtimeEntity, int count, int offset) throws AbstractSourceException, AbstractIntegratedException {
        // A zero or negative offset means no paging, so the plain count-limited preview is
        // returned.
        if (offset <= 0) {
            return getPreviewData(userContext, runtimeEntity, count);
        }
        // The base preview has no offset, so it fetches offset + count rows and later drops the
        // first offset rows. For example, offset 20 and count 10 fetch 30 rows and keep rows 20 to
        // 29.
        PreviewDataModel originalPreviewData = getPreviewData(userContext, runtimeEntity, offset + count);
        List<Object[]> originData = originalPreviewData.getData();
        // A null result, or one with no more rows than offset, falls through to an empty page.
        if (originData != null && originData.size() > offset) {
            // The sublist is copied into a new list so the returned page does not hold a view
            // backed by the larger fetched list.
            PreviewDataModel retPreviewData = new PreviewDataModel(new ArrayList<>(originData.subList(offset, originData.size())),
                    originalPreviewData.getWarmingMessage());
            // These copies keep the page's SQL text, unpushed filter text, property flags,
            // calc-field check and error info the same as the full preview.
            retPreviewData.setSqlContent(originalPreviewData.getSqlContent());
            retPreviewData.setUnPushdownFilterContent(originalPreviewData.getUnPushdownFilterContent());
            retPreviewData.setNotExistedPropNames(originalPreviewData.getNotExistedPropNames());
            retPreviewData.setNotSupportAnalysisPropNames(originalPreviewData.getNotSupportAnalysisPropNames());
            retPreviewData.setDataTypeChangedPropNames(originalPreviewData.getDataTypeChangedPropNames());
            retPreviewData.setCalcFieldCheckResponse(originalPreviewData.getCalcFieldCheckResponse());
            retPreviewData.setEntityErrorInfo(originalPreviewData.getEntityErrorInfo());
            return retPreviewData;
        }
        // The empty page keeps only the warning message. The SQL text, property flags and error
        // info of the fetched preview are not carried over.
        return new PreviewDataModel(new ArrayList<>(), originalPreviewData.getWarmingMessage());
    }


    /**
     * 获取设计时模型信息
     *
     * @param userContext
     * @param source
     * @param tableName
     * @return
     * @throws AbstractSourceException
     */
    public abstract DesigntimeDataObject getDesigntimeDataObject(
            UserContext userContext, AbstractSource source, String tableName)
            throws AbstractSourceException, AbstractIntegratedException;

    /**
     * By default the entity is ignored and the three-argument abstract version is called.
     * Subclasses override this when the entity changes the result.
     */
    public DesigntimeDataObject getDesigntimeDataObject(
            UserContext userContext, AbstractSource source, String tableName, AbstractEntity entity)
            throws AbstractSourceException, AbstractIntegratedException {
        return getDesigntimeDataObject(userContext, source, tableName);
    }

    /**
     * 判断字段是否唯一，默认唯一
     *
     * @param fieldName
     * @param entityByBoIdMap
     * @return
     */
    public final boolean isDataFieldUnique(UserContext userContext, Entity entity, String fieldName, Map<String, AbstractEntity> entityByBoIdMap, AbstractSource source)
            throws AbstractSourceException, AbstractIntegratedException {
        // This method is final and always returns true, so subclasses cannot change it. The
        // overridable check is the protected abstract overload that takes a RuntimeEntity.
        return true;
    }

    /**
     * 获取运行时源表
     *
     * @param designtimeDataObject
     * @param entityByBoIdMap
     * @param source
     * @param userContext
     * @return
     */
    public RuntimeEntity newRuntimeEntity(AbstractEntity designtimeDataObject,
                                          Map<String, AbstractEntity> entityByBoIdMap, Set<String> whitePropertySet, AbstractSource source, UserContext userContext, String ownerId) {
        // The default ignores entityByBoIdMap and builds the runtime entity from the other
        // arguments.
        return new RuntimeEntity(designtimeDataObject, whitePropertySet, source, userContext, ownerId);
    }

    /**
     * 检测源合法性，若不合法抛出异常
     *
     * @param userContext
     * @param source
     * @param entityList
     */
    public abstract void checkSourceLegality(UserContext userContext,
                                             AbstractSource source, List<Entity> entityList, AbstractDataSourceDomain sourceDomain);

    /**
     * Each entity gets its own new EntityErrorInfo holding the state's code and localized text,
     * which replaces any error info it had. An empty list changes nothing, and the list must not
     * be null.
     */
    public void setEntityErrorState(UserContext userContext, List<Entity> entityArrayList, EntityErrorState entityErrorState) {
        if (!entityArrayList.isEmpty()) {
            for (Entity em : entityArrayList) {
                EntityErrorInfo entityErrorInfo = new EntityErrorInfo(entityErrorState);
                entityErrorInfo.setErrorCode(entityErrorState.getCode());
                String msg = entityErrorState.getI18n(userContext);
                entityErrorInfo.setErrorDesc(msg);
                entityErrorInfo.setEntityName(em.getName());
                em.setErrorInfo(entityErrorInfo);
            }
        }

    }


    /**
     * This is the macro-failure variant: the error code comes from the exception rather than from
     * the state.
     */
    protected void setEntityErrorState(UserContext userContext, List<Entity> entityArrayList, EntityErrorState entityErrorState, AbstractMacroException e) {
        if (!entityArrayList.isEmpty()) {
            // Both values are read from the exception's message map. A missing key yields null,
            // which the formatting step below prints as "null".
            String sqlType = e.getExceptionMassageMap().get("sqlType");
            String macroName = e.getExceptionMassageMap().get("MacroName");
            for (Entity em : entityArrayList) {
                EntityErrorInfo entityErrorInfo = new EntityErrorInfo(entityErrorState);
                entityErrorInfo.setErrorCode(e.getErrorCode());
                String msg = entityErrorState.getI18n(userContext);
                // The localized text is used as a format pattern with sqlType first and macroName
                // second. For example, "%s: %s" with "Q" and "M" gives "Q: M". Blank text falls
                // back to the exception's own message.
                if (StringUtils.isNotBlank(msg)) {
                    entityErrorInfo.setErrorDesc(String.format(msg, sqlType, macroName));
                } else {
                    entityErrorInfo.setErrorDesc(e.getMessage());
                }
                entityErrorInfo.setEntityName(em.getName());
                em.setErrorInfo(entityErrorInfo);
            }
        }

    }

    /**
     * 判断是否唯一数据字段
     *
     * @param runtimeEntity
     * @return
     */
    protected abstract boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty property)
            throws AbstractSourceException, AbstractIntegratedException;

    /**
     * 根据runtimeEntity 取数，入库并返回DBCenter表名
     *
     * @param userContext
     * @param dataSourceWriter
     * @param runtimeEntity
     * @param progressProcessor
     * @return DBCenter表名
     * @throws DataSourcePersistenceException
     * @throws AbstractSourceException
     */
    public abstract String extractData(UserContext userContext,
                                       IDataSourceWriter dataSourceWriter,
                                       RuntimeEntity runtimeEntity,
                                       ProgressProcessor progressProcessor)
            throws DataSourcePersistenceException, AbstractSourceException,
            AbstractIntegratedException, InterruptedException, LockRequireException;

    /**
     * 实体标题上下文初始化
     *
     * @param userContext 上下文
     * @param entity      当前计算实体
     * @param source      当前数据源
     */
    public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source) {
        entity.setTitle(getEntityTitle(userContext, entity));
    }

    /**
     * 给IDataSourceWriter关闭时增加回调，用于停止数据同步逻辑的抽取
     *
     * @param writer
     */
    public void addDataSourceCloseListener(IDataSourceWriter writer, RuntimeEntity runtimeEntity) {

    }

    /**
     * Returns null when the row is rejected, and getOutputData returns null for a null row.
     * Conversion runs first so formulas read output-typed values. Calculation runs before
     * filtering so the filter can test calculated columns.
     */
    public static final Map<String, Object> getRowDataAfterCalculateAndFilter(Map<String, Object> originRowData, RuntimeEntity runtimeEntity) {
        // 将原始data中， 需要改变数据类型的原始字段进行替换
        Map<String, Object> usedRowData = convertPriDataToUserOutputType(originRowData, runtimeEntity);
        // 过滤之前计算属性, 并将计算完的属性放进originRowData里面
        calculatePropertyValue(originRowData, usedRowData, runtimeEntity);
        // 在经过计算属性计算处理过后， 对数据根据过滤项进行是否过滤
        IRuntimeFilter runtimeFilter = runtimeEntity.getUnPushdownableFilter();
        // The filter receives both the raw map and the converted map. A false result drops the
        // row.
        if (runtimeFilter != null && !runtimeFilter.innerExcuteFilter(originRowData, usedRowData)) {
            return null;
        }
        return usedRowData;
    }

    // 先进行计算属性的赋值， 再拿计算属性去赋值其他的计算属性
    private static void calculatePropertyValue(Map<String, Object> primaryRowData, Map<String, Object> rowData, RuntimeEntity runtimeEntity) {
        // With no calculated output properties, both maps are left untouched.
        List<RuntimeProperty> outputCalculateProperties = runtimeEntity.getOutputCalculateProperties();
        if (outputCalculateProperties == null || outputCalculateProperties.isEmpty()) {
            return;
        }
        // One context is built per row. It is bound to the converted row and given the property
        // maps so expressions resolve references against this row.
        FormulaExecuteContext executeContext = new FormulaExecuteContext();
        executeContext.bindData(rowData);
        executeContext.setCalculatePropertiesMap(runtimeEntity.getCalculatePropertiesMap());
        executeContext.setPriPropertiesMap(runtimeEntity.getSelectedPriPropertyMap());
        executeContext.setAllPropertiesMap(runtimeEntity.getAllPropertiesMap());
        executeContext.setI18nContext(runtimeEntity.getUserContext().getIi18nContext());
        for (RuntimeProperty outputCalculateProperty : outputCalculateProperties) {
            String outputCalculatePropertyName = outputCalculateProperty.getName();
            // A name already present in the row is kept and not recomputed. A fetched column with
            // the same name as a calculated property therefore wins.
            if (rowData.containsKey(outputCalculatePropertyName)) {
                continue;
            }
            IExpr expr = outputCalculateProperty.getExpr();
            Object primaryColumnValue = null;
            // Evaluation errors are swallowed and logged only at debug level. The property then
            // gets null as its raw value, and that null is what gets converted.
            try {
                primaryColumnValue = expr.execute(executeContext);
            } catch (ExecuteException e) {
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.debug(outputCalculateProperty.getName() + "字段字段错误", e);
                }
            }
            // The raw result goes into the primary map and the converted result into the row map.
            // When no column needed conversion the two maps are the same object, so the converted
            // value is what remains.
            primaryRowData.put(outputCalculatePropertyName, primaryColumnValue);
            DataType outputCalculatePropertyInputDataType = outputCalculateProperty.getInputDataType();
            DataType outputCalculatePropertyOutputDataType = outputCalculateProperty.getOutputDataType();
            Object outputCalculatePropertyValue = AbstractConverter.convert(outputCalculatePropertyInputDataType, outputCalculatePropertyOutputDataType, primaryColumnValue);
            rowData.put(outputCalculatePropertyName, outputCalculatePropertyValue);
        }
    }

    /**
     * The input map is never modified. With nothing to convert it is returned itself, otherwise a
     * copy is returned with the converted columns replaced. The property list must not be null.
     */
    private static Map<String, Object> convertPriDataToUserOutputType(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        List<RuntimeProperty> needToChangeTypeSelectedPriProperties = runtimeEntity.getNeedToChangeTypeSelectedPriProperties();
        if (!needToChangeTypeSelectedPriProperties.isEmpty()) {
            // The copy starts with every raw column, so columns that are not converted pass
            // through unchanged.
            Map<String, Object> outputRowData = new HashMap<>(16);
            outputRowData.putAll(primaryRowData);
            for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
                DataType inputdataType = property.getInputDataType();
                DataType outputDataType = property.getOutputDataType();
                String columnName = property.getName();
                Object primaryColumnValue = primaryRowData.get(columnName);
                // A listed property whose input and output types are equal keeps its raw value
                // from the copy.
                if (inputdataType == outputDataType) {
                    continue;
                }
                // 多选基础资料字段不做类型转换，默认返回空
                Boolean isMulBasedataField = property.getProperty().getExtensionValue("isMulBasedataField", Boolean.class);
                Object columnValue;
                if (null != isMulBasedataField && isMulBasedataField) {
                    columnValue = null;
                } else {
                    columnValue = AbstractConverter.convert(inputdataType, outputDataType, primaryColumnValue);
                }
                outputRowData.put(columnName, columnValue);
            }
            return outputRowData;
        }
        return primaryRowData;
    }

    /**
     * Builds one array slot per output property, in the order of getOutputProperties. A null row
     * gives null. Slots for properties invalid for a union, and slots whose value is null, stay
     * null.
     */
    public static Object[] getOutputData(Map<String, Object> calculatedRowData, RuntimeEntity runtimeEntity, boolean isPreview) {
        if (calculatedRowData != null) {
            List<RuntimeProperty> outputProperties = runtimeEntity.getOutputProperties();
            int columnSize = outputProperties.size();
            Object[] oneRowData = new Object[columnSize];
            for (int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
                RuntimeProperty property = outputProperties.get(columnIndex);
                if (property.isInvalid4Union()) {
                    continue;
                }
                Object value = calculatedRowData.get(property.getName());
                if (null != value) {
                    // These conversions apply only to previews. Calendar and Date become epoch
                    // milliseconds. A Long becomes a string unless the output type is DATE or
                    // DATETIME, in which case it stays a millisecond number. Other types pass
                    // through, and non-preview rows are never reformatted.
                    if (isPreview) {
                        if (value instanceof Calendar) {
                            value = ((Calendar) value).getTimeInMillis();
                        } else if (value instanceof java.util.Date) {
                            value = ((Date) value).getTime();
                        } else if (value instanceof Long) {
                            // 输出类型为日期/日期时间的long值保持原样
                            if (property.getOutputDataType() != DataType.DATE && property.getOutputDataType() != DataType.DATETIME) {
                                // 数据将将long转为string进行传递
                                value = value.toString();
                            }
                        } else if (value instanceof BigDecimal) {
                            // 数据将BigDecimal转为string进行传递, 并且进行合理化的数据缩放
                            BigDecimal bd = (BigDecimal) value;
                            // stripTrailingZeros can leave a negative scale. For example, 1200.00
                            // becomes 12 with scale -2, and setScale(0) turns it back into 1200,
                            // so the string is "1200". Likewise 1.500 becomes "1.5".
                            bd = bd.stripTrailingZeros();
                            if (bd.scale() < 0) {
                                bd = bd.setScale(0);
                            }
                            value = bd.toPlainString();
                        }
                    }
                    oneRowData[columnIndex] = value;
                }
            }

            return oneRowData;
        }
        return null;
    }


    /**
     * 扫描所有表
     *
     * @param userContext
     * @param source
     * @throws SubjectDataModelingException
     * @throws AbstractIntegratedException
     */
    public String scanAllEntity(UserContext userContext, AbstractSource source) throws SubjectDataModelingException, AbstractIntegratedException {
        // Unsupported by default. The message names the source type in its persisted form.
        throw new UnsupportedOperationException("unsupport " + "scanAllEntity:" + source.getType().toPersistence());
    }

    /**
     * A fresh prediction wrapper is handed to initFilter together with the concrete compare and
     * logical filter classes, and is then returned to the caller.
     */
    public RuntimeFilterUtil.Prediction initRuntimeFilter(RuntimeEntity runtimeEntity) {
        RuntimeFilterUtil.Prediction predictionWrapper = new RuntimeFilterUtil.Prediction();
        runtimeEntity.initFilter(CompareFilter.class, LogicalFilter.class, predictionWrapper);
        return predictionWrapper;
    }

    public IDataSourceIterator createDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // Unsupported by default. Only subclasses that can stream rows override this.
        throw new UnsupportedOperationException("unsupport " + "createDataSourceIterator :" + runtimeEntity.getSource().getType().toPersistence());
    }

    public AbstractUnionEntityDirectModelDataSourceVisitor createDirectDataSourceVisitor(UserContext userContext, AbstractSource source, UnionEntity unionEntity, DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId) throws DataSourceAccessException {
        // Unlike the other unsupported defaults, this throws the checked
        // DataSourceAccessException, so callers handle it as an access failure.
        throw new DataSourceAccessException("unsupport " + "Direct Model DataSourceVisitor :" + source.getType().toPersistence());
    }

    /**
     * 创建数据可视化访问模型
     *
     * @return
     * @throws AbstractDataSourceException
     */
    public SingleEntityDirectModelDataSourceVisitor createDirectModelDataSourceVisitor(UserContext userContext, AbstractSource source, Entity entity, DSMetaEntity dsMetaEntity, Set<String> whitePropertySet, String ownerId) throws AbstractDataSourceException {
        // The default visitor is built directly from the arguments for one entity.
        return new SingleEntityDirectModelDataSourceVisitor(userContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
    }

    /**
     * 创建数据抽取访问模型
     *
     * @param abstractEntity
     * @param dsMetaEntity
     * @return
     */
    public AbstractSingleDataSourceVisitor createEntityExtractModelDataSourceVisitor(AbstractEntity abstractEntity, DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor dataSourceVisitor) {
        // Wraps the given visitor in a delegate bound to the entity and its meta entity.
        return new EntitySingleDataSourceVisitorDelegate(abstractEntity, dsMetaEntity, dataSourceVisitor);
    }


    /**
     * 修改runtime extractMode下的DSMetaEntity
     *
     * @param dsMetaEntity
     * @param metaInfo
     */
    public void fixRuntimeExtractModeDSMetaEntity(AbstractEntity entity, DSMetaEntity dsMetaEntity, MetaInfo metaInfo) {
    }

    /**
     * 修复本地的实体字段使用线上的实体字段
     *
     * @param local                本地实体
     * @param live                 最新的实体
     * @param removeIfNotExist     是否删除已经不存在的字段
     * @return 被删除的字段集合
     */
    public List<Property> fixLocalEntityPropertyFromLive(Entity local, Entity live, boolean removeIfNotExist) {
        // With no live entity, the method returns null rather than an empty list and leaves local
        // untouched, so callers must check for null.
        if (null == live) {
            //远程实体不存在时，不删除冲突的字段
            return null;
        }
        // Live properties are keyed by associate name so each local property can be matched by
        // that name.
        Map<String, Property> livePropertyAssociateNameWithPropertyMap =
                MapUtils.collectionToMap(live.getProperties(), new PropertyAssociateNameKeySelector());

        List<TreeProperty> liveTreeProps = live.getTreeNodeProperties();
        if (liveTreeProps != null) {
            for (TreeProperty treeProp : liveTreeProps) {
                //树键的子字段不一定在Properties中, 需要手动加入这些字段
                if (treeProp.getTreeType() == TreeProperty.TREE_TYPE_FLEXFIELD
                        && treeProp.getChildren() != null) {
                    for (Property child : treeProp.getChildren()) {
                        if (!livePropertyAssociateNameWithPropertyMap.containsKey(child.getAssociateName())) {
                            livePropertyAssociateNameWithPropertyMap.put(child.getAssociateName(), child);
                        }
                    }
                }
            }
        }
        //取出包括不支持字段在内的全部字段名
        Set<String> allLiveFieldNames = getAllFieldNamesIncludingUnsupported(local);

        // An explicit iterator is used so that properties can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Property> it = local.getProperties().iterator();
        List<Property> removed = new ArrayList<>();
        while (it.hasNext()) {
            Property prop = it.next();
            // Calculated properties are never matched, flagged or removed.
            if (prop.isCalculation()) {
                continue;
            }
            Property liveProp = livePropertyAssociateNameWithPropertyMap.get(prop.getAssociateName());
            // On a match, type, enum value, foreign key and extensions are synced. The not-existed
            // and not-supported flags are not touched.
            if (liveProp != null) {
                syncLocalPropertyFromLiveProperty(prop, liveProp);
                continue;
            }
            // The field still exists in the source but is unsupported, so it is kept and only
            // flagged.
            if (allLiveFieldNames != null && allLiveFieldNames.contains(prop.getAssociateName())) {
                prop.setNotSupportAnalysis(true);
                continue;
            }
            // The field is missing from live. It is either flagged as not existing, or removed
            // when removeIfNotExist is set and the hook allows it, which it does by default.
            if (!removeIfNotExist) {
                //不删除的场景下，标记字段不存在
                prop.setNotExisted(true);
                continue;
            }
            if (isNeedRemoveNotExistedProperty(local, prop)) {
                it.remove();
                removed.add(prop);
            }
        }

        // 使用线上实体的树形字段重建本地实体的树形字段
        syncTreePropertyFromLiveEntity(local, live);
        // The removed list is empty when nothing was removed. The tree rebuild above runs after
        // the loop, so it links to the local properties that survived.
        return removed;
    }

    /**
     * Subclasses return the full field names, including unsupported ones, to enable the
     * not-supported marking.
     */
    protected Set<String> getAllFieldNamesIncludingUnsupported(Entity entity) {
        //默认不区分不支持的字段
        return null;
    }

    /**
     * Rebuilds the local tree list entirely from live, so local tree properties absent from live
     * are dropped, and a null live list leaves local with an empty list. Each entry reuses the
     * local property with the same associate name, or else a copy of the live inner property.
     * Children are always copies.
     */
    private void syncTreePropertyFromLiveEntity(Entity local, Entity myLiveEntity) {
        List<TreeProperty> treeProperties = new ArrayList<>();
        List<TreeProperty> liveTreeProps = myLiveEntity.getTreeNodeProperties();
        if (liveTreeProps != null) {
            for (TreeProperty liveTreeProp : liveTreeProps) {
                Property localProp = local.getPropertyByAssociateName(liveTreeProp.getInnerProp().getAssociateName());
                if (null != localProp) {
                    TreeProperty localTreeProperty = new TreeProperty(localProp, liveTreeProp.createCopyChildren(), liveTreeProp.getTreeType());
                    treeProperties.add(localTreeProperty);
                } else {
                    TreeProperty copyTreeProperty = new TreeProperty(liveTreeProp.getInnerProp().createCopy(), liveTreeProp.createCopyChildren(), liveTreeProp.getTreeType());
                    treeProperties.add(copyTreeProperty);
                }
            }
        }
        local.setTreeNodeProperties(treeProperties);
    }

    /**
     * The default allows removal. Overrides return false to keep a missing property.
     */
    protected boolean isNeedRemoveNotExistedProperty(Entity local, Property notExistProp) {
        return true;
    }

    /**
     * The data type is replaced and flagged as changed only when it differs, and the flag is never
     * cleared here. Enum value and foreign key are always overwritten, even with null. Extensions
     * are merged: live values overwrite the same keys and local-only keys stay.
     */
    protected void syncLocalPropertyFromLiveProperty(Property local, Property live) {
        if (local.getDataType() != live.getDataType()) {
            DesigningDataType liveDataType = live.getDataType();
            if (local.getDataType() != liveDataType) {
                local.setDataTypeChanged(true);
            }
            local.setDataType(liveDataType);
        }
        local.setEnumValue(live.getEnumValue());
        local.setForeignKey(live.getForeignKey());
        local.getExtensionProps().putAll(live.getExtensionProps());
    }


    public void fixHistoryErrorEntity(UserContext userContext, Box box, Entity dmEntity, Map<String, DesigntimeDataObject> designtimeDataObjectMap) {

    }

    public void fixHistoryErrorEntity(UserContext userContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity, AbstractSource source) {

    }

    /**
     * 将当前的实体扩展属性更新至实体中
     *
     * @param local                 本地实体
     * @param designtimeDataObject  远程实体
     */
    public void fixEntityExtension(UserContext userContext, Entity local, DesigntimeDataObject designtimeDataObject) {
    }

    /**
     * 修复实体类型，默认不处理
     *
     * @param local
     * @param live
     */
    public void fixEntityType(Entity local, Entity live) {
    }

    /**
     * 仅用于筛选数据在同步的时候使用
     */
    public void fixEntityPkFilterItem(Entity target) {

    }

    public ITreePropertyProcessor createTreePropertyProcessor() {
        // No tree processor by default, so callers receive null and must handle it.
        return null;
    }

    public IParentEntityFilterProcessor createParentFilterProcessor() {
        // The processor is given this domain so it can call back into the same source behaviour.
        return new FixEntityFilterItemWithParentRuntimeProcess(this);
    }

    public void appendParentEntityMetaField(Property parentProperty, Entity currentEntity, Entity parentEntity) {
    }

    public boolean canEntityChangeOnline() {
        // The default allows entities to change online.
        return true;
    }

    public boolean execWhileExistError(Entity entity, AbstractSource source) {
        // By default execution does not continue while the entity has an error.
        return false;
    }

    /**
     * 是否允许设计时实体进行缓存, 用户在修复实体时是否替换掉本地实体的部分属性字段
     *
     * @return true: 允许缓存, false: 不允许进行缓存
     */
    public boolean isDesignDataObjCachable() {
        return false;
    }

    public Set<String> getCustomSystemVarValue(UserContext qingContex, AbstractSource source, RuntimeEntity runtimeEntity, RuntimeProperty runtimeProperty, CustomSystemVarValue customSystemVarValue)
            throws AbstractSourceException {
        // The default is an empty immutable set, so callers must not add to it.
        return Collections.emptySet();
    }

    /**
     * 提取数据源中引用的宏：DBSource从同名的用户SQL中提取，业务元数据源由宏收集器收集
     *
     * @param source
     * @return
     */
    protected List<String> parseSqlOutMacroVals(AbstractSource source, String sourceName) {
        // For a DBSource only the first user SQL whose name equals sourceName is scanned. For a
        // business metadata source the registered collector is asked. Any other source yields an
        // empty list.
        List<String> macroIds = new ArrayList<>(8);
        if (source instanceof DBSource) {
            List<DBSource.UserSQL> userSQLs = ((DBSource) source).getUserSqls();
            if (userSQLs != null) {
                for (DBSource.UserSQL userSQL : userSQLs) {
                    if (userSQL.getName().equals(sourceName)) {
                        String sql = userSQL.getContent();
                        // Each match contributes its whole matched text, in order of appearance,
                        // and duplicates are kept.
                        Matcher matcher = MacroFormatHelper.matcher(sql);
                        List<String> list = new ArrayList<>(8);
                        while (matcher.find()) {
                            list.add(matcher.group());
                        }
                        macroIds.addAll(list);
                        // Stops at the first SQL with the name, so later entries with the same
                        // name are ignored.
                        break;
                    }
                }
            }
        } else if (source instanceof AbstractBizMetaSource) {
            ICollectBizMetaSourceRefMacro collector = DesignTimeMacroRegister.getBizMetaSourceMacroRefCollector();
            // The collector's results are appended as returned.
            List<String> collectedIds = collector.collectMacroUId((AbstractBizMetaSource) source, sourceName);
            macroIds.addAll(collectedIds);
        }
        return macroIds;
    }

    public Map<String, String> getUsableSchemas(UserContext userContext, AbstractSource source) throws AbstractSourceException, AbstractIntegratedException {
        // The default returns null, not an empty map, so callers must check for null.
        return null;
    }

    /**
     * No-op by default.
     */
    public void fixUserContext(AbstractSource source, String ownerId) {

    }

    /**
     * 检测Schema 指定数据源中的表是否为虚拟表、源数据权限检查之类
     * 若不被认可，直接抛出错误
     *
     * @param userContext
     * @throws AbstractException
     */
    public void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException {
    }
}
