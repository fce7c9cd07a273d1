/*
 * Base for data sources whose rows come from an external table-like provider. The static factory
 * picks the concrete subclass from the source's OpenAPI type, and subclasses supply the initial
 * check that checkSourceLegality uses to flag entities. For reading, callers first call
 * initRuntimeParams to get per-run filter state, or null when nothing can match. They then ask the
 * provider for the columns named by getSelectedFields and turn each positional raw row into a
 * name-to-value map with getPriDataOneRowMap. Finally they filter it with innerExcuteFilterParam.
 * getSelectedFields and getPriDataOneRowMap must pick properties the same way and in the same
 * order, because raw values are matched to properties only by position.
 */
package com.dornemex.abi.data.domain.source.api;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * openAPI 逻辑处理父类 主要实现公共方法
 */
public abstract class AbstractOpenAPISourceDomain extends AbstractDataSourceDomain {

    /**
     * Per-run state built by initRuntimeParams and passed back into innerExcuteFilterParam for
     * each row of that run.
     */
    protected static class OpenAPIRuntimeInfo {
        public IRuntimeFilter runtimeFilter; // 可下推的过滤条件
    }

    /**
     * 获取OpenAPI 逻辑处理类
     */
    public static AbstractOpenAPISourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException {
        // The cast assumes the source is an OpenAPISource; any other subtype fails here with
        // ClassCastException.
        OpenAPISource openAPISource = (OpenAPISource)source;
        OpenAPISource.OpenAPIType openAPIType = openAPISource.getOpenAPIType();
        // A null OpenAPI type makes this enum switch throw NullPointerException rather than reach
        // the default branch.
        switch (openAPIType) {
            case RESTFUL_DATA_SET:
                return RESTfulDataSetSourceDomain.newInstance();
            case PROGRAM_DATA_SET:
                return ProgramDataSetSourceDomain.newInstance();
            default:
                // Any enum value other than the two handled ones is rejected here.
                throw new UnSupportDataSourceException("unsupport openAPIType:" + openAPIType);
        }
    }

    /**
     * 初始化检查
     */
    public abstract String openAPIInitialCheck(UserContext context, AbstractSource source) throws OpenAPIException;

    @Override
    public void checkSourceLegality(UserContext context, AbstractSource source, List<Entity> entityList,
        AbstractDataSourceDomain sourceDomain) {
        // The string result of the check is ignored; only a thrown OpenAPIException matters.
        try {
            this.openAPIInitialCheck(context, source);
        } catch (OpenAPIException e) {
            // With a null or empty entity list the check failure is swallowed and nothing is
            // reported.
            if (null != entityList && !entityList.isEmpty()) {
                // 设置实体状态为openAPI不存在，同样作为提示
                this.setEntityErrorState(context, entityList, EntityErrorState.OPENAPINOTEXIST);
            }
        }
    }

    @Override
    protected boolean isDataFieldUnique(UserContext context, RuntimeEntity runtimeEntity, RuntimeProperty field)
        throws AbstractSourceException, AbstractIntegratedException {
        // Every field is reported unique for these sources, whatever the entity or field.
        return true;
    }

    /**
     * 构造OpenAPIRuntimeInfo实例, 并将参数过滤条件注入
     */
    protected OpenAPIRuntimeInfo initRuntimeParams(RuntimeEntity runtimeTable) {
        OpenAPIRuntimeInfo info = new OpenAPIRuntimeInfo();
        // The prediction is used only to detect a contradictory filter; when it is always false,
        // no later step needs the provider.
        RuntimeFilterUtil.Prediction prediction = this.initRuntimeFilter(runtimeTable);
        // A null return is the signal callers use to return zero, an empty preview or no output
        // without loading the provider.
        if (prediction.isAlwaysFalse()) {
            // 过滤条件为矛盾命题, 此时不需要再去调接口过滤提取数据了,也不需要进行其他后续运算
            return null;
        }
        // Only the pushdownable part is kept here; callers apply the unpushdownable part
        // separately after column-to-row expansion.
        IRuntimeFilter runtimeFilter = runtimeTable.getPushdownableFilter();
        info.runtimeFilter = runtimeFilter;
        return info;
    }

    /**
     * 过滤条件为空或已失效时直接返回该行数据；否则仅返回满足过滤条件的数据，不满足时返回null
     */
    protected Map<String, Object> innerExcuteFilterParam(OpenAPIRuntimeInfo info, Map<String, Object> onePriDatas) {
        // A missing or invalid filter lets every row through unchanged.
        if (null == info.runtimeFilter || info.runtimeFilter.isInvalid()) {
            return onePriDatas;
        }
        // The filter sees the converted values keyed by property name, not the raw provider
        // values.
        if (info.runtimeFilter.innerExcuteFilterWtihRawValue(onePriDatas)) { // 过滤结果是需要的数据
            return onePriDatas;
        }
        return null;
    }

    /**
     * 按数据源配置的字段类型，将一行原始数据转换为字段名到值的映射
     */
    protected Map<String, Object> getPriDataOneRowMap(Object[] datas, RuntimeEntity entity) throws OpenAPIException {
        // Properties that feed a column-to-row conversion, and properties marked not existing, are
        // skipped below, matching getSelectedFields so indexes line up.
        List<RuntimeProperty> priProperties = entity.getSelectedPriProperties();
        List<String> includeNames = collectColumnToRowPropertyName(entity);
        List<RuntimeProperty> fieldList_priProperties= new ArrayList<>(10);
        for (RuntimeProperty priProperty : priProperties) {
            if(!includeNames.contains(priProperty.getProperty().getAssociateName())
                && !priProperty.getProperty().isNotExisted()) {
                fieldList_priProperties.add(priProperty);
            }
        }
        // Sized for all selected properties even though skipped ones are never added.
        Map<String, Object> onePriDatas = new HashMap<>(priProperties.size());
        for (int i = 0; i < fieldList_priProperties.size(); i++) {
            RuntimeProperty property = fieldList_priProperties.get(i);
            String name = property.getName();
            Object obj = null;
            // The raw value is taken by position, so the provider must return columns in the order
            // of getSelectedFields; a shorter raw row throws ArrayIndexOutOfBoundsException.
            Object fieldValue = datas[i];

            // Null or blank raw values skip conversion and are stored as null under the property
            // name.
            if (null != fieldValue && StringUtils.isNotBlank(fieldValue.toString())) {
                try {
                    switch (property.getInputDataType()) {
                        case BOOLEAN:
                            obj = Boolean.parseBoolean(fieldValue.toString());
                            break;
                        case INT:
                            // Integers go through double and are truncated, so "12.7" becomes 12L
                            // and "1e3" becomes 1000L.
                            Double value = Double.parseDouble(fieldValue.toString());
                            obj = value.longValue();
                            break;
                        case NUMBER:
                            // Decimals stay exact; BigDecimal also accepts exponent forms such as
                            // "1.5E2".
                            obj = new BigDecimal(fieldValue.toString());
                            break;
                        case DATE:
                            // Dates are parsed by the shared utility and wrapped in a Calendar in
                            // the default time zone; DATETIME below does the same with its own
                            // parser.
                            Date date = OpenAPIUtil.parseDate(fieldValue.toString());
                            Calendar calendarDate = Calendar.getInstance();
                            calendarDate.setTime(date);
                            obj = calendarDate;
                            break;
                        case DATETIME:
                            Date dateTime = OpenAPIUtil.parseDateTime(fieldValue.toString());
                            Calendar calendarDateTime = Calendar.getInstance();
                            calendarDateTime.setTime(dateTime);
                            obj = calendarDateTime;
                            break;
                        default:
                            // Every other input type is kept as its string form.
                            obj = fieldValue.toString();
                            break;
                    }
                } catch (Exception e) {
                    obj = null;
                    StringBuilder errorMsg = new StringBuilder();
                    errorMsg.append(2061102).
                            append("parse data error: field:").
                            append(name).
                            append("; value:").
                            append(fieldValue).
                            append("; fieldType:").
                            append(property.getInputDataType());
                    throw new OpenAPIException(errorMsg.toString());
                }
            }
            // The map always gets one key per kept property, so a missing value shows up as a null
            // entry rather than an absent key.
            onePriDatas.put(property.getName(), obj);
        }
        return onePriDatas;
    }

    /**
     * 返回收集的选择字段集合
     */
    protected static String getSelectedFields(RuntimeEntity runtimeEntity) {
        // Builds the comma-separated column list requested from the provider, skipping the same
        // properties as getPriDataOneRowMap; for selected A, B, C with B used by column-to-row,
        // the result is "A,C".
        List<String> includeNames = collectColumnToRowPropertyName(runtimeEntity);
        StringBuilder sbField = new StringBuilder();
        List<RuntimeProperty> priProperties = runtimeEntity.getSelectedPriProperties();
        for (RuntimeProperty priProperty : priProperties) {
            if (!includeNames.contains(priProperty.getProperty().getAssociateName()) 
                && !priProperty.getProperty().isNotExisted()) {
                sbField.append(priProperty.getAssociateName()).append(",");
            }
        }
        // Drops the trailing comma; when nothing is selected the result is the empty string.
        return StringUtils.isEmpty(sbField) ? "" : sbField.substring(0, sbField.length() - 1);
    }

    /**
     * Gathers, for each column-to-row definition, its field-name property name plus all its value
     * field names; returns an empty list when the entity has none.
     */
    private static List<String> collectColumnToRowPropertyName(RuntimeEntity runtimeEntity) {
        List<String> includeNames = new ArrayList<>(6);
        List<ColumnToRowProperty> columnToRowProperties =
            runtimeEntity.getOrinalEntity().getColumnToRowProperties();
        if(CollectionUtils.isNotEmpty(columnToRowProperties)) {
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                includeNames.add(columnToRowProperty.getFieldNameProperty().getName());
                includeNames.addAll(columnToRowProperty.getFieldValueNames());
            }
        }
        return includeNames;
    }

}
