/*
 * Merges externally supplied filter items, decoded from JSON into AdditionalFilters, into a square
 * or long analysis model. Items bound to a meta field are resolved against the meta model, by full
 * name or else through their expression. Each is classed as measure or dimension, built into a
 * discrete, date-range or number-range filter and handed to an IActor that appends it; unbound
 * items set a model parameter instead. Afterwards any original parent-child filter selecting the
 * full value whose field name was also merged is removed. The meta model is loaded once per merge
 * as a full-name lookup map shared by every step.
 */
package com.dornemex.abi.domain;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.func.AbstractAggregationFunction;
import com.dornemex.abi.core.exception.MetaParseException;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DiscreteFilterMode;
import com.dornemex.abi.core.model.analysis.common.filter.model.RelativeDateModel;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.parser.MetaFieldFormulaParser;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  EAS追加过滤合并
 */
public class AdditionalFilterDomain extends AbstractDomain {

    public AdditionalFilterDomain(AbstractDomain.IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    /**
     * 为 EAS 追加过滤单项解析选中的字符串值（与 {@link #mergeInto} 中离散维度逻辑一致）。
     *
     * @param afi        单项定义（已 {@code metaFieldBound=true}）
     * @param metaFields 元模型 fullName -> MetaField
     * @param ctx        国际化上下文
     * @return 已解析的预准备值列表；非离散字符串类字段等情况返回 {@code null}
     */
    public static List<String> prepareStringDiscreteSelectedsForAdditionalItem(AdditionalFilterItem afi, Map<String, MetaField> metaFields, II18nContext ctx) {
        // Returns null unless the item is bound to a meta field and declares the STRING value
        // type; a null item is accepted and also yields null.
        if (afi == null || !afi.isMetaFieldBound() || afi.getValueDataType() == null || !DataType.STRING.name().equals(afi.getValueDataType())) {
            return null;
        }
        // The key doubles as the meta field full name; the meta field itself may be STRING or
        // DATE, so a DATE meta field paired with a STRING item still passes.
        MetaField metaField = metaFields.get(afi.getMetaFieldFullName());
        if (metaField == null || !metaSupportsStringEncodedDiscreteSelection(metaField)) {
            return null;
        }
        AnalyticalField field = new AnalyticalField();
        field.setName(afi.getMetaFieldFullName());
        field.setRole("dimension");
        field.bindMetaField(metaField);
        field.fixMetaFieldBinding(metaFields);
        // Parent-child dimensions are rebound to their ID field so the selected values are
        // prepared against IDs, matching what createDiscreteFilter does during a merge.
        if (field.isParentChildDimension()) {
            MetaField mf = field.getParentChildDimensionIdField();
            field.setName(mf.getFullName());
            field.bindMetaField(mf);
        }
        return gatherDiscreteSelectedPreparedValues(field, afi, ctx);
    }

    /**
     * 字符串类元字段；含日期元字段。
     */
    public static boolean metaSupportsStringEncodedDiscreteSelection(MetaField metaField) {
        // DATE counts as string-encoded here, so a date meta field can carry discrete string
        // selections; a field with no data type is rejected.
        if (metaField == null || metaField.getDataType() == null) {
            return false;
        }
        DataType dt = metaField.getDataType();
        return dt == DataType.STRING || dt == DataType.DATE;
    }

    /**
     * Each selected entry is a coded complex value that may decode into several ExecutableValues;
     * every original value is fed to one gainer, and the gainer's accumulated prepared values are
     * returned. Example: two selected entries decoding to two values and one value make three gain
     * calls. A null selection is treated as empty, so the result is whatever the gainer yields
     * with no input.
     */
    private static List<String> gatherDiscreteSelectedPreparedValues(AnalyticalField field, AdditionalFilterItem afi, II18nContext ctx) {
        FilterPreparedValueGainer.GainerPeers gainerPeer = new FilterPreparedValueGainer.GainerPeers(field, ctx);
        // Tree mode is switched off so values are gained as flat selections.
        gainerPeer.setAppointedAsTree(false);
        List<String> selectedValue = afi.getSelectedValue();
        if (selectedValue == null) {
            selectedValue = Collections.emptyList();
        }
        for (String selectedComplexValue : selectedValue) {
            List<ExecutableValue> list = ExecutableValueCoder.decodeComplexValue(selectedComplexValue);
            for (ExecutableValue ev : list) {
                gainerPeer.gain(ev.getOriginalValue());
            }
        }
        return gainerPeer.getAllPreparedValue();
    }

    /**
     * 仅将参数类追加过滤合并到分析模型
     */
    public void mergeOnlyParametersInto(AbstractQingModel model, AdditionalFilters additionalFilters) {
        // Only unbound items are applied; bound items are ignored here, so the model's filters are
        // left as they were.
        traversalToParepareParams(additionalFilters, model);
    }

    /**
     * Dispatches on the concrete model type; a model that is neither SquareModel nor
     * AnalyticalModel raises a runtime exception.
     */
    public void mergeInto(IQingModel model, AdditionalFilters additionalFilters) throws MetaParseException {
        if (model instanceof SquareModel) {
            mergeIntoSquare((SquareModel)model, additionalFilters);
        }
        else if (model instanceof AnalyticalModel) {
            mergeIntoLonger((AnalyticalModel)model, additionalFilters);
        }
        else
            throw new RuntimeException("Modify here.");
    }

    /**
     * 合并追加过滤到正方形模型（SquareModel）
     * <p>支持：字符串离散过滤、日期范围过滤、数字范围过滤，
     * 以及参数类型过滤降级。</p>
     *
     * @param model 正方形分析模型
     * @param additionalFilters EAS追加过滤列表
     * @throws MetaParseException 元模型解析异常
     */
    public void mergeIntoSquare(SquareModel model, AdditionalFilters additionalFilters) throws MetaParseException {
        // New filter items are appended directly to the model's own filter list.
        final List<FilterItem> filters = model.getFilters();
        Map<String, MetaField> metaFields = getMeta().createSearchingMap();

        final Set<String> additionalMergedFileds = new HashSet<>();
        // The count is taken before anything is appended, so the removal loop below only touches
        // the model's original filters at indexes 0 to count minus one.
        final int innerFilterCount = filters.size();

        // Collected before merging so only original parent-child full-value filters become removal
        // candidates.
        Set<AnalyticalField> filterFieldsToCheck = searchPcdWillBeIgnored(model);
        // Passing true drops TOPN string items for this model; the long model passes false and
        // keeps them as SELECT filters.
        traversal(additionalFilters, metaFields, new IActor() {

            @Override
            public void act(AnalyticalField field, AbstractAnalyticalFilter filter) {
                FilterItem filterItem = new FilterItem();
                filterItem.setField(field);
                filterItem.setFilter(filter);
                filters.add(filterItem);
                
                // The recorded name is the field's name when act runs, which for a parent-child
                // string dimension is already the ID field's full name set in
                // createDiscreteFilter.
                additionalMergedFileds.add(field.getName());
            }

        }, true);
        // Parameters are applied after the filter pass, from the unbound items only.
        traversalToParepareParams(additionalFilters, model);
        // Narrows the candidates to those whose name was also merged; a full-value parent-child
        // filter on a field that received no additional filter stays.
        checkAdditionalMorePriority(filterFieldsToCheck, additionalMergedFileds);
        if (!filterFieldsToCheck.isEmpty()) {
            // Walks backwards so removing index i does not shift the indexes still to visit; e.g.
            // with three original filters and two appended, only indexes 2, 1 and 0 are checked,
            // and the appended ones at 3 and 4 are never removed.
            for (int i = innerFilterCount - 1; i >= 0; i--) {
                FilterItem item = filters.get(i);
                AnalyticalField field = item.getField();
                for (AnalyticalField fieldToCheck : filterFieldsToCheck) {
                    // Identity comparison works because the candidate set holds the very field
                    // objects the model's filter visitor reported.
                    if (fieldToCheck == field) {
                        filters.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 合并追加过滤到长条模型（AnalyticalModel）
     * <p>使用 {@link FilterFieldSet} 管理过滤字段集合，
     * 支持字符串离散过滤、日期范围过滤、数字范围过滤，
     * 以及参数类型过滤降级。</p>
     *
     * @param model 长条分析模型
     * @param additionalFilters EAS追加过滤列表
     * @throws MetaParseException 元模型解析异常
     */
    public void mergeIntoLonger(AnalyticalModel model, AdditionalFilters additionalFilters) throws MetaParseException {
        // Fields and filters live in two parallel lists of the set; an index in one must refer to
        // the matching entry in the other, so both are appended and removed together.
        final FilterFieldSet filterFieldSet = model.getFilterFieldSet();
        Map<String, MetaField> metaFields = getMeta().createSearchingMap();

        final Set<String> additionalMergedFileds = new HashSet<>();
        // The count taken before merging bounds the removal loop to the original entries.
        final int innerFilterCount = filterFieldSet.getFieldCount();

        Set<AnalyticalField> filterFieldsToCheck = searchPcdWillBeIgnored(model);
        // TOPN string items are not excluded here, so createDiscreteFilter turns them into plain
        // SELECT filters.
        traversal(additionalFilters, metaFields, new IActor() {

            @Override
            public void act(AnalyticalField field, AbstractAnalyticalFilter filter) {
                filterFieldSet.getFields().add(field);
                filterFieldSet.getFilters().add(filter);
                
                additionalMergedFileds.add(field.getName());
            }

        }, false);
        traversalToParepareParams(additionalFilters, model);
        checkAdditionalMorePriority(filterFieldsToCheck, additionalMergedFileds);
        if (!filterFieldsToCheck.isEmpty()) {
            for (int i = innerFilterCount - 1; i >= 0; i--) {
                AnalyticalField field = filterFieldSet.getField(i);
                for (AnalyticalField fieldToCheck : filterFieldsToCheck) {
                    if (fieldToCheck == field) {
                        // 移除字段和过滤器
                        filterFieldSet.getFields().remove(i);
                        // Removing from the filter list at the same index keeps the two lists
                        // aligned.
                        filterFieldSet.getFilters().remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the model's filter visitor to gather each filter whose field is a parent-child
     * dimension and whose filter selects the full value; these are the only filters a merge may
     * later drop.
     */
    private Set<AnalyticalField> searchPcdWillBeIgnored(AbstractQingModel model) {
        final Set<AnalyticalField> filterFieldToCheck = new HashSet<>();
        model.visitFilters(new AbstractQingModel.IFilterVisitor() {

            @Override
            public void visit(AnalyticalField field, AbstractAnalyticalFilter filter) {
                if (field.isParentChildDimension() && filter.isFullValue()) {
                    filterFieldToCheck.add(field);
                }
            }
        });
        return filterFieldToCheck;
    }

    /**
     * 检查追加过滤的优先级，如果模型原有的过滤字段被追加过滤覆盖了，则原有的过滤应被移除。
     */
    private void checkAdditionalMorePriority(Set<AnalyticalField> willBeIgnored, Set<String> additionalMergedFileds) {
        // Removes in place through the iterator, so the caller's set is left holding only fields
        // whose name matches a merged additional filter.
        Iterator<AnalyticalField> it = willBeIgnored.iterator();
        while (it.hasNext()) {
            AnalyticalField filterField = it.next();
            if (!additionalMergedFileds.contains(filterField.getName())) {
                it.remove();
            }
        }
    }

    private Meta getMeta() throws MetaParseException {
        // A fresh MetaDomain is built on every call with this domain's data source creator; each
        // merge calls this once and reuses the returned map.
        Meta meta = new MetaDomain(getDataSourceCreator()).getMeta();
        return meta;
    }

    private void traversalToParepareParams(AdditionalFilters additionalFilters, AbstractQingModel model) {
        // Bound items are skipped; for every other item the key is the parameter name and the
        // value is the first selected value, or null when none is selected.
        for (AdditionalFilterItem additionalFilterItem : additionalFilters.getItems()) {
            if (additionalFilterItem.isMetaFieldBound()) {
                continue;
            }
            String name = additionalFilterItem.getParameterName();
            String value = additionalFilterItem.getDowngradingSelectedValue();
            model.getParameters().getNotNullItem(name).setValue(value);
        }
    }

    /**
     * 离散过滤模式为 TOPN 的追加项仅作提示，不合并为过滤。
     */
    private static boolean isTopNPassHintAdditionalItem(AdditionalFilterItem additionalFilterItem) {
        // A null mode is not a hint; otherwise the match ignores case, so "topn" counts too.
        String mode = additionalFilterItem.getDiscreteFilterMode();
        if (mode == null) {
            return false;
        }
        return "TOPN".equalsIgnoreCase(mode);
    }

    /**
     * For each bound item: resolve the meta field, validate it, classify it as measure or
     * dimension, build a filter, then hand the pair to the actor. A step that yields null or fails
     * validation skips just that item, so one unusable item does not stop the rest. Unbound items
     * are left for traversalToParepareParams.
     */
    private void traversal(AdditionalFilters additionalFilters, Map<String, MetaField> metaFields, IActor actor, boolean excludeTopNPassHintFromMerge) {
        for (AdditionalFilterItem additionalFilterItem : additionalFilters.getItems()) {
            if (!additionalFilterItem.isMetaFieldBound()) {
                continue;
            }

            MetaField metaField = resolveMetaField(additionalFilterItem, metaFields);
            if (metaField == null || !isValidForFiltering(metaField, additionalFilterItem)) {
                continue;
            }

            // A new AnalyticalField per item, named by the item's key even when the meta field was
            // found through the expression fallback, so its name may differ from the meta field's
            // own name.
            AnalyticalField field = new AnalyticalField();
            field.setName(additionalFilterItem.getMetaFieldFullName());
            field.bindMetaField(metaField);

            // Sets role, aggregation and part value on the field as a side effect; the boolean
            // decides which filter family createFilterForField builds.
            boolean isMeasureFilter = determineFilterType(field, metaField, additionalFilterItem, metaFields);

            AbstractAnalyticalFilter filter = createFilterForField(field, metaField, additionalFilterItem, isMeasureFilter, excludeTopNPassHintFromMerge);
            if (filter == null) {
                continue;
            }

            actor.act(field, filter);
        }
    }

    /**
     * 解析 MetaField。优先按 metaFieldBound 的 fullName 精确匹配；匹配失败时
     * 尝试按 expression 表达式回退解析。
     */
    private MetaField resolveMetaField(AdditionalFilterItem additionalFilterItem, Map<String, MetaField> metaFields) {
        // Exact lookup by the key first; the expression is consulted only when the key is not a
        // known full name.
        MetaField metaField = metaFields.get(additionalFilterItem.getMetaFieldFullName());
        if (metaField == null) {
            metaField = resolveMetaFieldByExpression(additionalFilterItem, metaFields);
        }
        return metaField;
    }

    /**
     * 校验 MetaField 是否可用于过滤：计算字段须合法，且数据类型须与追加项一致。
     */
    private static boolean isValidForFiltering(MetaField metaField, AdditionalFilterItem additionalFilterItem) {
        // An invalid calculated field is rejected; after that the meta field's data type name must
        // equal the item's declared value type exactly, e.g. a NUMBER field with an item typed
        // STRING is skipped.
        if (metaField.isCalculation() && !metaField.isValidCalculation()) {
            return false;
        }
        if (!metaField.getDataType().name().equals(additionalFilterItem.getValueDataType())) {
            return false;
        }
        return true;
    }

    /**
     * 判断过滤类型（度量 vs 维度）并初始化字段。
     *
     * <ul>
     *   <li>合法计算字段且表达式含聚合 → 度量过滤（AGG）。</li>
     *   <li>否则 aggregation 非空且非 AGG/PROPERTIES/ROW_NUM → 度量过滤。</li>
     *   <li>其余为维度过滤，按 partValue 设置分段值，日期字段默认 DATE_YMD。</li>
     * </ul>
     */
    private boolean determineFilterType(AnalyticalField field, MetaField metaField,
            AdditionalFilterItem additionalFilterItem, Map<String, MetaField> metaFields) {
        // Starts as a dimension; only the two measure rules below can change that.
        boolean isMeasureFilter = false;

        // 判断是否为度量字段
        // 1) isValidCalculation + containsAggregation → 判定为度量
        // 2) aggregation 非空且非 AGG/PROPERTIES/ROW_NUM → 度量过滤
        if (metaField.isValidCalculation() && containsAggregation(metaField.getExpr())) {
            // A valid calculated field whose expression contains an aggregation function becomes
            // an aggregated measure, whatever aggregation the item names.
            field.setRole("measure");
            field.setAggregation(Aggregation.AGG);
            isMeasureFilter = true;
        } else {
            String aggregationStr = additionalFilterItem.getAggregation();
            if (aggregationStr != null && !aggregationStr.isEmpty()) {
                try {
                    // An unparseable aggregation string falls into the catch below and the field
                    // stays a dimension; AGG, PROPERTIES and ROW_NUM also leave it a dimension.
                    Aggregation agg = Aggregation.fromPersistance(aggregationStr);
                    if (agg != Aggregation.AGG && agg != Aggregation.PROPERTIES && agg != Aggregation.ROW_NUM) { 
                        field.setRole("measure");
                        field.setAggregation(agg);
                        isMeasureFilter = true;
                    }
                } catch (Exception ex) {
                    LogUtil.warn("[AdditionalFilter] 无法解析聚合类型 aggregation='"
                            + aggregationStr + "', 降级为维度过滤: " + ex.getMessage());
                }
            }    
        }
        
        if (!isMeasureFilter) {
            field.setRole("dimension");
            field.fixMetaFieldBinding(metaFields);
            // An explicit part value wins and must be a PartValue constant name, since valueOf
            // throws otherwise; a DATE field without one defaults to year-month-day.
            if (additionalFilterItem.getPartValue() != null) {
                field.setPartValue(PartValue.valueOf(additionalFilterItem.getPartValue()));
            }
            else if (metaField.getDataType() == DataType.DATE) {
                field.setPartValue(PartValue.DATE_YMD);
            }
        }

        return isMeasureFilter;
    }

    private AbstractAnalyticalFilter createFilterForField(AnalyticalField field, MetaField metaField, AdditionalFilterItem additionalFilterItem, boolean isMeasureFilter, boolean excludeTopNPassHintFromMerge) {
        // Measures must be NUMBER and get a number range filter; a non-number measure yields null
        // and traversal skips the item.
        if (isMeasureFilter) {
            // 度量字段必须为数字类型，否则跳过
            if (metaField.getDataType() != DataType.NUMBER) {
                return null;
            }
            return createNumberRangeFilter(field, additionalFilterItem);
        } else {
            // For dimensions the meta data type picks the filter: STRING gives discrete, DATE
            // gives date range, NUMBER gives number range, and any other type throws.
            if (metaField.getDataType() == DataType.STRING) {
                // A TOPN string item is dropped only when the caller asks for exclusion; otherwise
                // it continues as a discrete filter.
                if (excludeTopNPassHintFromMerge && isTopNPassHintAdditionalItem(additionalFilterItem)) {
                    return null;
                }
                return createDiscreteFilter(field, additionalFilterItem);
            } else if (metaField.getDataType() == DataType.DATE) {
                return createDateRangeFilter(field, additionalFilterItem);
            } else if (metaField.getDataType() == DataType.NUMBER) {
                return createNumberRangeFilter(field, additionalFilterItem);
            } else
                throw new RuntimeException("Unsupported");
        }
    }

    /**
     * 创建离散（字符串/枚举）过滤（同样适配 parentChild 维度）
     */
    private DiscreteFilter createDiscreteFilter(AnalyticalField field, AdditionalFilterItem afi) {
        // Rebinding happens before values are gathered, and it also renames the field that the
        // actor will record.
        if (field.isParentChildDimension()) {
            MetaField mf = field.getParentChildDimensionIdField();
            field.setName(mf.getFullName());
            field.bindMetaField(mf);
        }
        // A missing mode defaults to SELECT, and TOPN is rewritten to SELECT before the mode
        // lookup.
        String modeRaw = afi.getDiscreteFilterMode() != null ? afi.getDiscreteFilterMode() : "SELECT";
        if ("TOPN".equalsIgnoreCase(modeRaw)) {
            // TOPN 按普通选择处理
            modeRaw = DiscreteFilterMode.SELECT.getValue();
        }
        DiscreteFilterMode discreteMode = DiscreteFilterMode.fromValue(modeRaw);
        DiscreteFilter filter = new DiscreteFilter();
        filter.setFilterMode(discreteMode);
        // Full value is set only for an explicit true; false or null leaves the filter's default.
        if (Boolean.TRUE.equals(afi.getDiscreteFull())) {
            filter.setFullValue(true);
        }
        if (afi.getTreeSelectingIncludeSubs() != null) {
            filter.setTreeSelectingIncludeSubs(afi.getTreeSelectingIncludeSubs());
        }

        // Wildcard filters carry only the condition and value and an empty selection list; the
        // exclude flag is not applied in this branch.
        if (discreteMode == DiscreteFilterMode.WILDCARD) {
            if (afi.getWildcardCondition() != null) {
                filter.setWildcardCondition(afi.getWildcardCondition());
            }
            filter.setWildcardValue(afi.getWildcardValue());
            filter.setSelecteds(new ArrayList<String>());
        } else {
            if (afi.getDiscreteExclude() != null) {
                filter.setExclude(afi.getDiscreteExclude());
            }
            // Other modes copy the exclude flag when present and use the same value preparation as
            // prepareStringDiscreteSelectedsForAdditionalItem, with this domain's i18n context.
            List<String> selecteds = gatherDiscreteSelectedPreparedValues(field, afi, getI18nContext());
            filter.setSelecteds(selecteds);
        }

        return filter;
    }

    /**
     * 创建日期范围过滤
     */
    private ContinuousDateFilter createDateRangeFilter(AnalyticalField field, AdditionalFilterItem afi) {
        // A non-empty continuousDate object is preferred: the filter reads it through
        // fromJsonObject, then containNull is applied explicitly when present and not JSON null.
        JsonObject jo = afi.getContinuousDate();
        if (jo != null && jo.size() > 0) {
            ContinuousDateFilter filter = new ContinuousDateFilter();
            filter.fromJsonObject(jo);
            if (jo.has("containNull") && !jo.get("containNull").isJsonNull()) {
                filter.setContainNull(jo.get("containNull").getAsBoolean());
            }
            return filter;
        }
        // Otherwise the first selected value is decoded as JSON of the form
        // {"dateRange":{"containNull":...,"dateFrom":...,"dateTo":...}}, both bounds become fixed
        // relative-date models, and a missing containNull means false.
        String value = afi.getDowngradingSelectedValue();
        DateFilterSelectedValue dfsv = JsonUtil.decodeFromString(value, DateFilterSelectedValue.class);
        DateFilterSelectedValue.Range range = dfsv.getDateRange();
        ContinuousDateFilter filter = new ContinuousDateFilter();
        filter.setContainNull(range.isContainNull());
        filter.setRelativeFrom(RelativeDateModel.ofFixed(range.getDateFrom()));
        filter.setRelativeTo(RelativeDateModel.ofFixed(range.getDateTo()));
        return filter;
    }

    /**
     * 创建数字范围过滤
     */
    private ContinuousFilter createNumberRangeFilter(AnalyticalField field, AdditionalFilterItem afi) {
        // A non-empty continuousNumber object is preferred; after fromJsonObject, floor, ceiling
        // and containNull are each reapplied from the object when present and not JSON null, so
        // {"floor":10} sets floor 10 and leaves ceiling as read.
        JsonObject jo = afi.getContinuousNumber();
        if (jo != null && jo.size() > 0) {
            ContinuousFilter filter = new ContinuousFilter();
            filter.fromJsonObject(jo);
            if (jo.has("floor") && !jo.get("floor").isJsonNull()) {
                filter.setFloor(jo.get("floor").getAsBigDecimal());
            }
            if (jo.has("ceiling") && !jo.get("ceiling").isJsonNull()) {
                filter.setCeiling(jo.get("ceiling").getAsBigDecimal());
            }
            if (jo.has("containNull") && !jo.get("containNull").isJsonNull()) {
                filter.setContainNull(jo.get("containNull").getAsBoolean());
            }
            return filter;
        }
        // Otherwise the first selected value is decoded as {"numberRange":{...}}; e.g.
        // {"numberRange":{"floor":10,"ceiling":20}} gives floor 10, ceiling 20 and containNull
        // false because it is absent.
        String value = afi.getDowngradingSelectedValue();
        NumberFilterSelectedValue nfsv = JsonUtil.decodeFromString(value, NumberFilterSelectedValue.class);
        NumberFilterSelectedValue.Range range = nfsv.getNumberRange();
        ContinuousFilter filter = new ContinuousFilter();
        filter.setContainNull(range.isContainNull());
        filter.setFloor(range.getFloor());
        filter.setCeiling(range.getCeiling());
        return filter;
    }

    /**
     * Root object decoded from JSON: an optional schema version and the list of items, which the
     * merge steps process in list order.
     */
    public static class AdditionalFilters {

        private Integer schemaVersion;
        private List<AdditionalFilterItem> items;

        public Integer getSchemaVersion() {
            return schemaVersion;
        }

        public List<AdditionalFilterItem> getItems() {
            return items;
        }

        /**
         * The item list is created on first use; each call adds one bound STRING item whose key is
         * a meta field full name and whose selected values are the given list.
         */
        public void addItems(String key, List<String> entityName) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            AdditionalFilterItem additionalFilterItem = new AdditionalFilterItem();
            additionalFilterItem.setKey(key);
            additionalFilterItem.setSelectedValue(entityName);
            additionalFilterItem.setMetaFieldBound(true);
            additionalFilterItem.setValueDataType("STRING");
            this.items.add(additionalFilterItem);
        }
        
        public static AdditionalFilters decodeAdditionalFilters(String jsonString) {
            return JsonUtil.decodeFromString(jsonString, AdditionalFilters.class);
        }

    }

    /**
     * One filter entry; the key is read as a parameter name or as a meta field full name depending
     * on isMetaFieldBound, and the filter-specific fields apply only to the filter kind the
     * resolved data type selects.
     */
    public static class AdditionalFilterItem {

        /**
         * Gson reads either JSON name into this field; an absent value leaves it false, so the
         * item is treated as a parameter.
         */
        @SerializedName(value = "isMetaFieldBound", alternate = { "metaFieldBound" })
        private boolean isMetaFieldBound; // JSON: "isMetaFieldBound" or "metaFieldBound"
        private String key; // 参数名或元字段全名
        private List<String> selectedValue; // 选中值；参数只取首个值
        private String valueDataType; // 字段时使用数据类型判断能否使用

        // ---------- 离散（字符串）过滤 ----------
        @SerializedName("filterMode")
        private String discreteFilterMode; // SELECT/WILDCARD/TOPN
        @SerializedName("exclude")
        private Boolean discreteExclude; // 是否排除
        @SerializedName("full")
        private Boolean discreteFull; // 是否全部值
        private String aggregation; // 聚合方式，用于度量字段过滤
        private String wildcardCondition; // 通配符匹配条件
        private String wildcardValue; // 通配符匹配值
        private Boolean treeSelectingIncludeSubs; // 父-子维度是否包含下级

        // ---------- 连续（数字/日期）过滤 ----------
        private JsonObject continuousDate; // 日期范围
        private JsonObject continuousNumber; // 数字范围: {floor, ceiling, containNull}

        // ---------- 分段值 ----------
        private String partValue;

        // ---------- 表达式 ----------
        private String expression;

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setSelectedValue(List<String> valueDataType) {
            this.selectedValue = valueDataType;
        }

        public void setMetaFieldBound(boolean isMetaFieldBound) {
            this.isMetaFieldBound = isMetaFieldBound;
        }

        public void setValueDataType(String valueDataType) {
            this.valueDataType = valueDataType;
        }

        public String getDiscreteFilterMode() {
            return discreteFilterMode;
        }

        public Boolean getDiscreteExclude() {
            return discreteExclude;
        }

        public Boolean getDiscreteFull() {
            return discreteFull;
        }

        public String getWildcardCondition() {
            return wildcardCondition;
        }

        public String getWildcardValue() {
            return wildcardValue;
        }

        public Boolean getTreeSelectingIncludeSubs() {
            return treeSelectingIncludeSubs;
        }

        public JsonObject getContinuousDate() {
            return continuousDate;
        }

        public JsonObject getContinuousNumber() {
            return continuousNumber;
        }

        public boolean isMetaFieldBound() {
            return isMetaFieldBound;
        }

        public String getParameterName() {
            return key;
        }

        public String getMetaFieldFullName() {
            return key;
        }

        public List<String> getSelectedValue() {
            return selectedValue;
        }

        /**
         * 降级使用：取第一个选中值
         */
        public String getDowngradingSelectedValue() {
            // Null for a null or empty list; that null then becomes the parameter value or the
            // string passed to the range decoders.
            if (selectedValue == null || selectedValue.size() == 0) {
                return null;
            }
            return selectedValue.get(0);
        }

        public String getValueDataType() {
            return valueDataType;
        }

        public String getPartValue() {
            return partValue;
        }

        public String getAggregation() {
            return aggregation;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

    }

    /**
     * JSON shape for the date fallback in createDateRangeFilter, holding one dateRange object.
     */
    public static class DateFilterSelectedValue {
        private Range dateRange;

        public Range getDateRange() {
            return dateRange;
        }

        public static class Range {

            private Boolean containNull;
            private Long dateFrom;
            private Long dateTo;

            public boolean isContainNull() {
                // A missing containNull reads as false.
                return containNull == null ? false : containNull;
            }

            public long getDateFrom() {
                return dateFrom;
            }

            public long getDateTo() {
                return dateTo;
            }
        }
    }

    /**
     * 按 expression 表达式回退解析 MetaField。
     *
     * <p>当 metaFieldBound 的 fullName 无法在元模型中精确匹配时，尝试解析
     * expression 以定位底层字段：</p>
     * <ol>
     *   <li>已注册的计算字段公式与 expression 完全一致时直接返回该字段</li>
     *   <li>否则取表达式中第一个字段引用，基于它创建临时计算字段</li>
     * </ol>
     *
     * @param additionalFilterItem 追加过滤项
     * @param metaFields           按 fullName 索引的元模型字段映射
     * @return 解析到的 MetaField，无法解析时返回 {@code null}
     */
    private MetaField resolveMetaFieldByExpression(AdditionalFilterItem additionalFilterItem, Map<String, MetaField> metaFields) {
        // A missing or empty expression returns null, leaving the item unresolved so traversal
        // skips it.
        String expression = additionalFilterItem.getExpression();
        if (expression == null || expression.isEmpty()) {
            return null;
        }

        // 1. 先检查是否已经有注册的 calculation 字段与此 Expression 完全匹配
        for (MetaField mf : metaFields.values()) {
            // Exact string equality with an existing calculated field's formula reuses that field
            // without parsing.
            if (mf.isCalculation() && expression.equals(mf.getFormula())) {
                return mf;
            }
        }

        // 2. 解析 Expression，提取底层引用
        String refExprName = null;

        try {
            // The confirmer sets a fixed return data type on every field reference and lets
            // variables through, so parsing does not need references resolved against a context.
            IContextRelativedExprConfirmer refConfirmer = new IContextRelativedExprConfirmer() {
                public void checkRefExpr(RefExpr expr) throws ParserException {
                    // 字段引用：设置默认返回类型
                    expr.setReturnDataType(2);
                }

                public void checkVariantExpr(VariantExpr pE) throws ParserException {
                    // 变量可直接放行
                }
            };

            IExpr root = MetaFieldFormulaParser.parse(expression, refConfirmer);
            // Only the first reference found depth-first is used; an expression over several
            // fields is anchored to the leftmost one. If parsing throws, the regex below supplies
            // the name instead.
            refExprName = extractFirstRefExpr(root);

        } catch (ParserException e) {
            // 解析失败，使用正则表达式作为后备方案
            refExprName = extractRefExprByRegex(expression);
        }

        // When neither parsing nor the regex yields a name, or the name is not a full-name key in
        // the map, the item stays unresolved.
        if (refExprName == null) {
            return null;
        }

        MetaField baseField = metaFields.get(refExprName);
        if (baseField == null) {
            return null;
        }

        // 3. 创建临时计算字段
        return createTemporaryCalculationField(baseField, expression, additionalFilterItem);
    }

    /**
     * 从语法树中提取第一个 RefExpr 的名称。
     */
    private String extractFirstRefExpr(IExpr root) {
        // Pre-order, left to right: a reference node returns its name, an operator node searches
        // its sub-expressions in order, and any other node type yields null without descending.
        if (root == null) {
            return null;
        }
        if (root instanceof RefExpr) {
            return ((RefExpr) root).getName();
        }
        if (root instanceof AbstractOpExpr) {
            IExpr[] subs = ((AbstractOpExpr) root).getSubExprs();
            if (subs != null) {
                for (IExpr sub : subs) {
                    String name = extractFirstRefExpr(sub);
                    if (name != null) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 通过正则表达式从 expression 中提取第一个 [字段名] 引用。
     * 作为语法解析失败时的后备方案。
     */
    private String extractRefExprByRegex(String expression) {
        if (expression == null || expression.isEmpty()) {
            return null;
        }
        // 提取方括号包裹的字段名
        Pattern pattern = Pattern.compile("\\[(.+?)\\]");
        // The non-greedy group stops at the first closing bracket, so "[a]+[b]" yields "a"; text
        // without brackets yields null.
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * 基于 baseField 创建临时计算 MetaField。
     *
     * @param baseField             底层引用的字段
     * @param expression            自定义 expression 表达式
     * @param additionalFilterItem  追加过滤项（提供 dataType 等信息）
     * @return 临时计算字段
     */
    private MetaField createTemporaryCalculationField(MetaField baseField, String expression, AdditionalFilterItem additionalFilterItem) {
        // The temporary field is not added to the map; it borrows the base field's pure name and
        // meta table and carries the whole expression as its formula.
        MetaField tempField = new MetaField();
        tempField.setPureName(baseField.getPureName());
        tempField.setMetaTable(baseField.getMetaTable());  // 直接从baseField继承
        tempField.setFormula(expression);

        IExpr expr = null;
        try {
            IContextRelativedExprConfirmer refConfirmer = new IContextRelativedExprConfirmer() {
                public void checkRefExpr(RefExpr expr) throws ParserException {
                    expr.setReturnDataType(2);
                }

                public void checkVariantExpr(VariantExpr pE) throws ParserException {
                    // 变量可直接放行
                }
            };
            // Parsed a second time with the same confirmer; on failure the field gets a plain
            // reference to the base field's full name and the local expr stays null.
            expr = MetaFieldFormulaParser.parse(expression, refConfirmer);
            tempField.setExpr(expr);
        } catch (ParserException e) {
            // 降级为引用类型
            tempField.setExpr(new RefExpr(baseField.getFullName(), false));
        }

        // The item's declared value type wins when it names a DataType constant; an empty, missing
        // or unknown name falls back to the base field's type. This matters because
        // isValidForFiltering then compares this type with the declared value type.
        String valueDataType = additionalFilterItem.getValueDataType();
        if (valueDataType != null && !valueDataType.isEmpty()) {
            try {
                tempField.setDataType(DataType.valueOf(valueDataType));
            } catch (IllegalArgumentException e) {
                tempField.setDataType(baseField.getDataType());
            }
        } else {
            tempField.setDataType(baseField.getDataType());
        }

        tempField.setUserCreated(true);

        // With no parsed expression the status is Ref, so the fallback reference is never marked
        // as aggregated.
        boolean hasAggregation = expr != null && containsAggregation(expr);
        tempField.setFormulaAggStatus(hasAggregation ? MetaField.FormulaAggStatus.Agg : MetaField.FormulaAggStatus.Ref);

        return tempField;
    }

    /**
     * 表达式中是否包含聚合函数。
     */
    private boolean containsAggregation(IExpr root) {
        // Recursive search that returns true at the first aggregation function node; it descends
        // only through operator nodes.
        if (root == null) {
            return false;
        }
        if (root instanceof AbstractAggregationFunction) {
            return true;
        }
        if (root instanceof AbstractOpExpr) {
            IExpr[] subs = ((AbstractOpExpr) root).getSubExprs();
            if (subs != null) {
                for (IExpr sub : subs) {
                    if (containsAggregation(sub)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * JSON shape for the number fallback in createNumberRangeFilter, holding one numberRange
     * object.
     */
    public static class NumberFilterSelectedValue {

        private Range numberRange;

        public Range getNumberRange() {
            return numberRange;
        }

        public static class Range {

            private Boolean containNull;
            private BigDecimal floor;
            private BigDecimal ceiling;

            public boolean isContainNull() {
                // A missing containNull reads as false.
                return containNull == null ? false : containNull;
            }

            public BigDecimal getFloor() {
                return floor;
            }

            public BigDecimal getCeiling() {
                return ceiling;
            }
        }
    }

    /**
     * Callback that receives each built field and filter; each merge method supplies one that
     * appends into its own model's filter container and records the merged field name.
     */
    interface IActor {

        void act(AnalyticalField field, AbstractAnalyticalFilter filter);

    }

}
