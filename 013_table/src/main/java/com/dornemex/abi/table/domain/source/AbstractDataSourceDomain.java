/*
 * Base for per-source-type domains, with abstract operations for usable entities, row counts,
 * preview, designtime objects, legality and permission checks, and extraction. Its overridable
 * hooks do nothing or return fixed values by default. Static helpers form a per-row pipeline:
 * getRowDataAfterCalculateAndFilter converts selected primary columns to their output types,
 * evaluates calculated properties into the row, then applies the filter that could not be pushed
 * down. getOutputData lays the surviving row out in output-property order, optionally in preview
 * form. Paged preview is built on the unpaged abstract preview by fetching extra rows and slicing.
 */
package com.dornemex.abi.table.domain.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaExecuteContext;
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
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDataSourceDomain {
    /**
     * 只允许有权限使用的实体通过。
     * @throws AbstractIntegratedException 
     */
    public abstract AbstractNode getUsableEntities(final UserContext userContext, final AbstractSource source) throws AbstractSourceException, AbstractIntegratedException;
    
    public abstract long getDataCount(UserContext userContext, RuntimeEntity entity) throws AbstractSourceException, AbstractIntegratedException ;  
    
    public abstract PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity entity, int maxLine) throws AbstractSourceException, AbstractIntegratedException;
    
    /**
     * Pages on top of the abstract preview by fetching offset + maxLine rows and dropping the
     * first offset rows. Example: offset 20 and maxLine 10 fetch 30 rows. If 30 come back, rows 20
     * to 29 are returned; if only 15 come back, the result is empty.
     */
    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity entity, int maxLine, int offset) throws AbstractSourceException, AbstractIntegratedException {
    	// Zero or negative offsets need no slicing and go straight to the unpaged call.
    	if(offset <= 0) {
    		return getPreviewData(userContext, entity, maxLine);
    	}
    	PreviewDataModel previewDataModel = getPreviewData(userContext, entity, offset + maxLine);
    	List<Object[]> data = previewDataModel.getData();
    	if(data != null && data.size() > offset) {
    		// The sublist is copied so the result does not keep a view backed by the larger
    		// fetched list. All the metadata fields are carried over below.
    		PreviewDataModel resultModel = new PreviewDataModel(new ArrayList<>(data.subList(offset, data.size())), previewDataModel.getWarmingMessage());
    		resultModel.setSqlContent(previewDataModel.getSqlContent());
    		resultModel.setUnPushdownFilterContent(previewDataModel.getUnPushdownFilterContent());
    		resultModel.setNotExistedPropNames(previewDataModel.getNotExistedPropNames());
    		resultModel.setNotSupportAnalysisPropNames(previewDataModel.getNotSupportAnalysisPropNames());
    		resultModel.setDataTypeChangedPropNames(previewDataModel.getDataTypeChangedPropNames());
    		resultModel.setCalcFieldCheckResponse(previewDataModel.getCalcFieldCheckResponse());
    		resultModel.setEntityErrorInfo(previewDataModel.getEntityErrorInfo());
    		return resultModel;
    	} else {
    		// When data is null or has no more than offset rows, only the warning message
    		// survives. SQL content, error info and the other metadata are not copied.
    		return new PreviewDataModel(new ArrayList<>(), previewDataModel.getWarmingMessage());
    	}
    }

    public abstract DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String entityname) throws AbstractSourceException, AbstractIntegratedException;

    /**
     * The default ignores the entity argument; a subclass that needs it overrides this overload.
     */
    public DesigntimeDataObject getDesigntimeDataObject(final UserContext userContext, final AbstractSource source, final String entityName, AbstractEntity entity) throws AbstractSourceException, AbstractIntegratedException {
        // 默认忽略entity参数
        return getDesigntimeDataObject(userContext, source, entityName);
    }

    public RuntimeEntity newRuntimeEntity(AbstractEntity designtimeDataObject,
            Map<String, AbstractEntity> entityMap, Set<String> whitePropertySet, AbstractSource source,
            UserContext userContext, String ownerId) {
        // The default ignores entityMap; subclasses that override this receive it.
        return new RuntimeEntity(designtimeDataObject, whitePropertySet, source, userContext, ownerId);
    }
    
    public abstract void checkSourceLegality(final UserContext userContext, final AbstractSource source, final Entity entity); 
    /**
     * 给实体设置错误信息。
     * @param userContext
     * @param entity
     * @param errorState
     */
    public void setEntityErrorState(UserContext userContext, Entity entity, EntityErrorState errorState) {
        // The error code comes from the state, and the description is the state's text localized
        // for the user. Any error info already on the entity is replaced.
        final EntityErrorInfo entityErrorInfo = new EntityErrorInfo(errorState);
        entityErrorInfo.setErrorCode(errorState.getCode());
        final String msg = errorState.getI18n(userContext);
        entityErrorInfo.setErrorDesc(msg);
        entityErrorInfo.setEntityName(entity.getName());
        entity.setErrorInfo(entityErrorInfo);
    }
    
    /**
     * Gives every listed entity its own error info carrying the exception's code, not the state's.
     * The state's localized text is used as a format pattern whose first two %s receive sqlType
     * and MacroName from the exception's message map. If that text is blank, the exception's own
     * message is used. An empty list reads nothing from the exception.
     */
    protected void setEntityErrorState(UserContext userContext, List<Entity> entityArrayList, EntityErrorState errorState, AbstractMacroException e) {
        if(!entityArrayList.isEmpty()) {
            // Both values are read once and reused for every entity. A missing key yields null,
            // which String.format renders as "null".
            final String sqlType = e.getExceptionMassageMap().get("sqlType");
            final String macroName = e.getExceptionMassageMap().get("MacroName");
            for (final Entity entity : entityArrayList) {
                final EntityErrorInfo entityErrorInfo = new EntityErrorInfo(errorState);
                entityErrorInfo.setErrorCode(e.getErrorCode());
                final String msg = errorState.getI18n(userContext);
                if(StringUtils.isNotBlank(msg)) {
                    entityErrorInfo.setErrorDesc(String.format(msg, sqlType, macroName));
                } else {
                    entityErrorInfo.setErrorDesc(e.getMessage());
                }
                entityErrorInfo.setEntityName(entity.getName());
                entity.setErrorInfo(entityErrorInfo);
            }
        }
    }
    
    protected abstract boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty pkRuntimeProperty) throws AbstractSourceException, AbstractIntegratedException;
    
    public abstract String extractData(final UserContext userContext, IDataSourceWriter dataSourceWriter, final RuntimeEntity entity, ProgressProcessor progressProcessor) throws DataSourcePersistenceException, AbstractSourceException, AbstractIntegratedException, InterruptedException, LockRequireException;
    
    /**
     * No-op by default; a subclass can attach behaviour to the writer here.
     */
    public void addDataSourceCloseListener(IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity) {
    }

    /**
     * 返回计算并过滤后的行数据，未通过过滤时返回null。
     * @param primaryRowData 原始行数据
     * @param runtimeEntity
     * @return
     */
    public static final Map<String, Object> getRowDataAfterCalculateAndFilter(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        // Conversion must come first: calculated properties are evaluated against the converted
        // row, and the filter then sees both the raw row and the converted row. Calculated raw
        // values are written into primaryRowData, so the caller's map is changed too.
        Map<String, Object> outputRowData = convertPriDataToUserOutputType(primaryRowData,  runtimeEntity);
        calculatePropertyValue(primaryRowData, outputRowData, runtimeEntity);

        IRuntimeFilter runtimeFilter = runtimeEntity.getUnPushdownableFilter();
        if(runtimeFilter != null) {
            // A row that fails the filter yields null, which getOutputData turns into a null
            // array.
            boolean isPass = runtimeFilter.innerExcuteFilter(primaryRowData, outputRowData);
            if(!isPass) {
                return null;
            }
        }

        return outputRowData;
    }

    /**
     * Evaluates each output calculated property in list order, writing the raw result to the
     * primary row and its converted value to the output row. A property whose name is already in
     * the output row is left alone. An expression that throws ExecuteException is logged at debug
     * level and stored as null, so one failing formula does not stop the row.
     */
    private static void calculatePropertyValue(Map<String, Object> primaryRowData, Map<String, Object> outputRowData, RuntimeEntity runtimeEntity) {
        List<RuntimeProperty> outputCalculateProperties = runtimeEntity.getOutputCalculateProperties();
        if(outputCalculateProperties != null && !outputCalculateProperties.isEmpty()) {
            
            FormulaExecuteContext executeContext = new FormulaExecuteContext();
            // Expressions read values from the output row, that is, after type conversion, not
            // from the raw primary row.
            executeContext.bindData(outputRowData);
            executeContext.setCalculatePropertiesMap(runtimeEntity.getCalculatePropertiesMap());
            executeContext.setPriPropertiesMap(runtimeEntity.getSelectedPriPropertyMap());
            executeContext.setAllPropertiesMap(runtimeEntity.getAllPropertiesMap());
            executeContext.setI18nContext(runtimeEntity.getUserContext().getIi18nContext());

            for (RuntimeProperty outputCalculateProperty : outputCalculateProperties) {
                String outputCalculatePropertyName = outputCalculateProperty.getName();
                if(!outputRowData.containsKey(outputCalculatePropertyName)) {
                    IExpr expr = outputCalculateProperty.getExpr();
                    Object primaryColumnValue = null;
                    try {
                        primaryColumnValue = expr.execute(executeContext);
                    } catch (ExecuteException e) {
                        if(LogUtil.isDebugEnabled()) {
                            LogUtil.debug(String.format(Messages.getMLS("fieldCalculateError", "%s字段计算错误", Messages.ProjectName.ABI_DATA_TABLE), outputCalculateProperty.getName()), e);
                        }
                    }
                    
                    // The raw value goes into the primary row so the filter can see it in its
                    // input type. When no column needed conversion, both maps are the same object,
                    // so the converted put below overwrites this raw value.
                    primaryRowData.put(outputCalculatePropertyName, primaryColumnValue);
                    
                    DataType outputCalculatePropertyInputDataType = outputCalculateProperty.getInputDataType();
                    DataType outputCalculatePropertyOutputDataType = outputCalculateProperty.getOutputDataType();
                    
                    Object outputCalculatePropertyValue = AbstractConverter.convert(outputCalculatePropertyInputDataType, outputCalculatePropertyOutputDataType, primaryColumnValue);
                    outputRowData.put(outputCalculatePropertyName, outputCalculatePropertyValue);
                }
            }
        }
    }

    private static Map<String, Object> convertPriDataToUserOutputType(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        // Returns the caller's map itself when no selected primary column needs a type change, so
        // callers must not assume the two maps are distinct.
        List<RuntimeProperty> needToChangeTypeSelectedPriProperties = runtimeEntity.getNeedToChangeTypeSelectedPriProperties();
        if(!needToChangeTypeSelectedPriProperties.isEmpty()) {
            Map<String, Object> outputRowData = new HashMap<>(16);
            // The copy starts with every primary value, and only the columns listed below are
            // replaced with converted values.
            outputRowData.putAll(primaryRowData);

            for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
                DataType inputdataType = property.getInputDataType();
                DataType outputDataType = property.getOutputDataType();
                String columnName = property.getName();
                Object primaryColumnValue = primaryRowData.get(columnName);
                // Equal input and output types keep the copied primary value.
                if(inputdataType == outputDataType) {
                    continue;
                }
                
                Object columnValue;

                Boolean isMulBasedataField = property.getProperty().getExtensionValue("isMulBasedataField", Boolean.class);
                // Multi-valued basedata fields are set to null in the output instead of being
                // converted; the primary row keeps its value.
                if(null != isMulBasedataField && isMulBasedataField) {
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
     * Builds one array per row in output-property order. A null row gives null, and a property
     * invalid for union or a missing value leaves a null slot. With isPreview set, Calendar and
     * Date become epoch milliseconds, and Long becomes a string unless the output type is DATE or
     * DATETIME. BigDecimal becomes a plain string without trailing zeros.
     */
    public static Object[] getOutputData(Map<String, Object> calculatedRowData, RuntimeEntity runtimeEntity, boolean isPreview) {
        if(calculatedRowData != null) {
            List<RuntimeProperty> outputProperties = runtimeEntity.getOutputProperties();

            final int columnSize = outputProperties.size();

            Object[] oneRowData = new Object[columnSize];

            for(int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
                RuntimeProperty property = outputProperties.get(columnIndex);
                if(!property.isInvalid4Union()) {
                    Object value = calculatedRowData.get(property.getName());
                    if(null != value) {
                        if(isPreview) {
                            if (value instanceof Calendar) {
                                value = ((Calendar) value).getTimeInMillis();
                            } else if (value instanceof Date) {
                                value = ((Date) value).getTime();
                            } else if(value instanceof Long) {
                                if(property.getOutputDataType() != DataType.DATE && property.getOutputDataType() != DataType.DATETIME) {
                                    value = value.toString();
                                }
                            } else if (value instanceof BigDecimal) {
                                BigDecimal bd = (BigDecimal)value;
                                bd = bd.stripTrailingZeros();
                                // Example: 1200.00 strips to 1.2E+3 with scale -1, and setScale(0)
                                // gives 1200, printed as "1200". For 1.500 the scale stays
                                // positive, giving "1.5".
                                if(bd.scale() < 0) {
                                    bd = bd.setScale(0);
                                }
                                value = bd.toPlainString();
                            }
                        } 

                        oneRowData[columnIndex] = value;
                    }
                }
            }
            
            return oneRowData;
        }
        return null;
    }
    /**
     * 初始化运行时过滤条件，返回过滤条件的下推划分。
     * 
     * @param runtimeEntity
     * @return
     */
    public RuntimeFilterUtil.Prediction initRuntimeFilter(RuntimeEntity runtimeEntity) {
        // A fresh Prediction is filled during the entity's filter setup with the compare and
        // logical filter classes. It is then returned as the split of the filter into pushed-down
        // and non-pushed-down parts.
        RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
        runtimeEntity.initFilter(CompareFilter.class, LogicalFilter.class, prediction);
        return prediction;
    }
    
    /**
     * 数据源迭代器
     * @param userContext
     * @param runtimeEntity
     * @return
     */
    public IDataSourceIterator createDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // The default always throws, naming the source type in its persisted form; source types
        // that support row iteration override this.
        throw new UnsupportedOperationException("unsupport createDataSourceIterator :" + runtimeEntity.getSource().getType().toPersistence());
    }

    public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source) {
    }
    
    /**
     * 实体存在错误时是否仍继续执行，默认不继续。
     * 
     * @param entity 预览出的实体
     * @param source 对应预览实体的数据源
     * @return
     */
    public boolean execWhileExistError(Entity entity, AbstractSource source) {
        // Default false: an entity with errors is not executed unless a subclass opts in.
        return false;
    }
    
    public boolean canEntityChangeOnline() {
        return true;
    }
    
    public IParentEntityFilterProcessor createParentFilterProcessor() {
        // The default processor is built with null; subclasses needing other parent-filter
        // handling override this.
        return new FixEntityFilterItemWithParentRuntimeProcess(null);
    }
    
    public void fixEntityType(Entity local, Entity live) {
        
    }
    
    public void checkDBCenterPermission(UserContext userContext, Entity entity, AbstractSource source) throws DBCenterNoPermissionException, DBCenterOwnerNoPermissionException {
                
    }

    public void checkEntityPermission(UserContext userContext, Entity entity) throws NoEntityPermissionException,EntityPermissionServiceException {
        
    }
    
    public void checkEntityPermission(UserContext userContext, Entity entity, AbstractSource source) throws NoEntityPermissionException {
        
    }
   
    public void checkSupportQingAnalysis(UserContext userContext, Entity entity) throws EntityNotSupportAnalysisException {
        
    }
    
    public void appendParentEntityMetaField(Property parentProperty, Entity entity, Entity parentEntity) {

    }

    public abstract void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException;

    public void fixEntityExtension(UserContext userContext, Entity entity, DesigntimeDataObject designtimeDataObject) {
    }

    public ITreePropertyProcessor createTreePropertyProcessor() {
        // Returns null by default, not an empty processor.
        return null;
    }

    public void fixEntityPkFilterItem(Entity target) {}

    public List<Property> fixLocalEntityPropertyFromLive(Entity local, Entity live, boolean removeIfNotExist) {
        // The default returns an immutable empty list and leaves both entities untouched.
        return Collections.emptyList();
    }

    public boolean isDesignDataObjCachable() {
        // Designtime data objects are not cacheable unless a subclass overrides this.
        return false;
    }

}
