/*
 * Runs the first pass of a TopN filter and turns its result into a discrete filter on the target
 * dimension. The caller picks the TopN item with extractTopNFilterItem and passes it to
 * executeTopNPass1. That method resolves the sort measure, adds any measures that aggregated-value
 * cube filters need, and runs a temporary EngineOfSquare grouped only by the target dimension. It
 * then reads member values from the resulting Cuboid. Those values, or an empty list when no data
 * came back, go to buildPushdownFilter or buildEmptyResultPushdownFilter. Two lookup methods
 * instead take explicit include-type selections on the same dimension from main-chart or
 * additional filters; all methods are static and share no state.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.pushdown.SqlPushdownCalculationStrategy;
import com.dornemex.abi.core.engine.query.builder.ExpressionBuilderHelper;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataEmptyException;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortConfigMeasureFieldAppender;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AdditionalFilterDomain;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * TopN 两轮计算算法
 *
 * <p>第一轮（排序计算）：以目标维度 + 参与 TopN 排序的度量（以及聚合值过滤器所需的度量）
 * 临时构建 EngineOfSquare 执行一次计算，得到 TopN 维度成员列表；
 * 该成员列表可构建为目标维度上的离散运行时下推过滤器，供后续计算使用。</p>
 */
public class TopNCalculator {

    /**
     * 第一轮 TopN 计算：用于识别 TopN 维度成员。
     *
     * @param topNFilterItem 已提取的 {@link FilterItem}（含 TopNFilter 与目标维度）
     * @param model          分析模型（用于构建临时引擎）
     * @param dataSourceVisitor 数据源访问者
     * @param dataSourceInfoProvider 直连数据源信息提供者
     * @param i18n i18n 上下文
     * @return 排序后的 TopN 维度成员列表；未找到排序度量或无数据时返回空列表
     */
    public static List<String> executeTopNPass1(FilterItem topNFilterItem,
                                                SquareModel model,
                                                IDataSourceVisitor dataSourceVisitor,
                                                IDirectDataSourceProvider dataSourceInfoProvider,
                                                II18nContext i18n) throws AnalysisException {
        // The cast requires the item's filter to be a TopNFilter, which is what
        // extractTopNFilterItem returns; any other filter type throws ClassCastException here.
        TopNFilter topNFilter = (TopNFilter) topNFilterItem.getFilter();
        AnalyticalField targetDimField = topNFilterItem.getField();
        // A missing sort measure and an empty data set both produce an empty list, so callers
        // cannot tell the two cases apart from the return value.
        AnalyticalField sortMeasureField = resolveSortMeasureFieldForPass1(topNFilter, model);
        if (sortMeasureField == null) {
            LogUtil.warn("TopN sort measure not found, sortMeasureId=" + topNFilter.getSortMeasureId());
            return new ArrayList<>();
        }
        List<AnalyticalField> extraMeasures = new ArrayList<>();
        /*
         * 使用模型级 MetaField 搜索器补充聚合值过滤器所需的度量。
         */
        SortConfigMeasureFieldAppender.appendMeasuresForAggregatedValueCubeFilters(model, extraMeasures, SortConfigMeasureFieldAppender.createSearchingMapMetaFieldSearcher(model.getMeta(), null, null));
        // The sort measure must stay first in this list, because sortAndExtract reads only
        // aggregator index 0 of each cell.
        List<AnalyticalField> firstPassMeasures = mergePass1MeasureFields(sortMeasureField, extraMeasures);
        EngineOfSquare firstPassEngine = new EngineOfSquare();
        firstPassEngine.setI18nContext(i18n);
        firstPassEngine.setAnalyticalModel(model, false);
        // Grouping by the single target dimension means every cuboid key has exactly one member,
        // which the extract methods read with getMember(0).
        firstPassEngine.setDimensionFields(Collections.singletonList(targetDimField));
        firstPassEngine.setMeasureFields(firstPassMeasures);
        firstPassEngine.setDataSourceTraversal(new DataSourceTraversal(dataSourceVisitor));
        firstPassEngine.setSkipDimensionSubtotal(true);
        // 使用 CalculationStrategyHelper 创建第一轮计算策略
        CalculationStrategyHelper helper = new CalculationStrategyHelper(firstPassEngine, dataSourceInfoProvider);
        // The helper chooses the strategy from the engine and provider, and the instanceof check
        // after work() depends on which strategy was chosen.
        firstPassEngine.setCalculationStrategy(helper.createCalculationStrategy());
        try {
            firstPassEngine.work();
        } catch (DataEmptyException e) {
            // An empty data source ends pass one with an empty member list instead of an
            // exception; the caller can then build the empty-result filter.
            return new ArrayList<>();
        }

        Cuboid firstPassCuboid = firstPassEngine.getCuboid();
        // SQL 下推第一轮：直接取全部维度值，不再本地排序。
        if (firstPassEngine.getCalculationStrategy() instanceof SqlPushdownCalculationStrategy) {
            // On this path neither n nor the direction is applied here, so the list holds one
            // entry per cuboid key, in iterator order.
            return extractAllDimensionValues(firstPassCuboid, targetDimField);
        }

        // 本地模式第一轮依然按 TopN 排序方向提取。
        return sortAndExtract(firstPassCuboid, targetDimField, topNFilter.getN(), topNFilter.getDirection());
    }

    /**
     * 定位 {@link TopNFilter#getSortMeasureId()} 对应的用户度量字段；未命中时返回 null。
     */
    static AnalyticalField resolveSortMeasureFieldForPass1(TopNFilter topNFilter, SquareModel model) {
        String sortMeasureId = topNFilter.getSortMeasureId();
        // A null or empty id cannot match any field, so resolution stops before scanning the
        // chart.
        if (sortMeasureId == null || sortMeasureId.isEmpty()) {
            return null;
        }
        /*
         * 优先 chart 中用户显式度量
         */
        List<AnalyticalField> users = model.getChartModel().searchAllMeasures();
        // Lost or invalid meta fields are skipped, and the first chart measure whose meta full
        // name equals the id wins.
        for (AnalyticalField candidate : users) {
            MetaField metaField = candidate.getMetaField();
            if (metaField != null && !metaField.isLost() && !metaField.isInvalid()) {
                if (sortMeasureId.equals(metaField.getFullName())) {
                    // The copy is what gets the new id, name, aggregation and sort; the id and
                    // name are both set to the full name so pass one keys the measure by it.
                    AnalyticalField measure = candidate.copy();
                    measure.setId(sortMeasureId);
                    measure.setName(sortMeasureId);
                    return createPass1Measure(measure, topNFilter);
                }
            }
        }
        /*
         * 回退到元数据字段搜索。
         */
        Map<String, MetaField> allMetaFields = null;
        // Without model metadata there is nothing to fall back on, so the method returns null.
        if (model.getMeta() != null) {
            // 使用元数据的完整搜索 Map
            allMetaFields = model.getMeta().createSearchingMap();
        }
        if (allMetaFields == null) {
            return null;
        }
        MetaField metaField = allMetaFields.get(sortMeasureId);
        if (metaField == null || metaField.isInvalid()) {
            return null;
        }
        /*
         * 仅接受 metaField.getFullName() 与 sortMeasureId 完全一致的条目；经其他键命中的条目视为无效匹配。
         */
        if (!sortMeasureId.equals(metaField.getFullName())) {
            return null;
        }
        // Builds a fresh measure with role "measure", bound to the found meta field, because no
        // chart field exists for it.
        AnalyticalField measure = new AnalyticalField();
        measure.setId(sortMeasureId);
        measure.setName(metaField.getFullName());
        measure.setDisplayName(metaField.getPureDisplayName());
        measure.setRole("measure");
        measure.bindMetaField(metaField);
        return createPass1Measure(measure, topNFilter);
    }

    /**
     * 创建第一轮度量配置，使用 TopN 的排序聚合方式和排序方向。
     */
    private static AnalyticalField createPass1Measure(AnalyticalField measure, TopNFilter topNFilter) {
        // The aggregation comes from the TopN sort aggregation rather than the chart. The total
        // setting is cleared, and the sort follows the TopN direction.
        measure.setAggregation(resolvePass1Aggregation(topNFilter.getSortAggregation()));
        measure.setTotalUsing(null);
        measure.setSort(resolveSortOrder(topNFilter.getDirection()));
        return measure;
    }

    private static Order resolveSortOrder(String direction) {
        // Only the exact string "BOTTOM" gives ascending order; null, "TOP", lowercase "bottom" or
        // any other value gives descending.
        return "BOTTOM".equals(direction) ? Order.ASC : Order.DESC;
    }

    private static Aggregation resolvePass1Aggregation(String sortAggregation) {
        // Any normalized name not listed here, as well as "SUM", falls to the default and
        // aggregates with SUM.
        switch (TopNFilter.normalizeSortAggregation(sortAggregation)) {
            case "AVG":
                return Aggregation.AVG;
            case "MEDIAN":
                return Aggregation.MEDIAN;
            case "COUNT":
                return Aggregation.CNT;
            case "COUNT_DISTINCT":
                return Aggregation.CNTD;
            case "MAX":
                return Aggregation.MAX;
            case "MIN":
                return Aggregation.MIN;
            case "SUM":
            default:
                return Aggregation.SUM;
        }
    }

    /**
     * Merges the measures with the sort measure first, then adds extras deduplicated by meta full
     * name and skips null entries or ones without a meta field. For example, sort Sales with
     * extras [Sales, Profit, Profit] yields [Sales, Profit].
     */
    private static List<AnalyticalField> mergePass1MeasureFields(AnalyticalField sortMeasureField,
                                                                  List<AnalyticalField> aggFilterMeasures) {
        List<AnalyticalField> result = new ArrayList<>();
        result.add(sortMeasureField);

        String sortFullName = sortMeasureField.getMetaField().getFullName();
        Set<String> seen = new HashSet<>();
        seen.add(sortFullName);

        for (AnalyticalField m : aggFilterMeasures) {
            if (m != null && m.getMetaField() != null) {
                String fn = m.getMetaField().getFullName();
                if (seen.add(fn)) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /**
     * 从 filters 列表中提取 TopNFilter 所在的 FilterItem；存在多个时只取第一个。
     *
     * @param filters 过滤器列表
     * @return TopNFilter FilterItem 或 null
     */
    public static FilterItem extractTopNFilterItem(List<FilterItem> filters) {
        // A null or empty list yields null, which callers can treat as "no TopN filter".
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        FilterItem found = null;
        int count = 0;
        // The first TopNFilter found is kept, and count is used only for the warning. With three
        // TopN items, the first is returned and the log reports 3.
        for (FilterItem item : filters) {
            if (item.getFilter() instanceof TopNFilter) {
                if (found == null) {
                    found = item;
                }
                count++;
            }
        }
        if (count > 1) {
            LogUtil.warn("Multiple TopNFilters found (" + count + "), only the first will be used.");
        }
        return found;
    }

    /**
     * 从 {@link SquareModel#getAdditionalFilterMergeIndexMarkerForTopN()} 起扫描
     * 与 {@code topNFilterItem} 同维的 **包含** 型离散主图过滤，返回其显式值列表。
     *
     * @return 显式 selecteds；无匹配时 null；全体参与的过滤不参与匹配
     */
    public static List<String> findAdditionalDiscreteMembersSupersedingTopNPass1(SquareModel model,
                                                                                  FilterItem topNFilterItem) {
        int marker = model.getAdditionalFilterMergeIndexMarkerForTopN();
        // A negative marker means there is no additional-filter section, so nothing is searched.
        if (marker < 0) {
            return null;
        }
        List<FilterItem> filters = model.getFilters();
        // A marker at or beyond the list size also yields null; filters before the marker are
        // never examined.
        if (filters == null || filters.isEmpty() || marker >= filters.size()) {
            return null;
        }
        AnalyticalField topNField = topNFilterItem.getField();
        String topNKey = topNDimensionBindingKey(topNField);
        for (int i = marker; i < filters.size(); i++) {
            FilterItem item = filters.get(i);
            // Only inclusive, explicit discrete selections qualify. TopN filters, non-discrete
            // filters, all-accepted filters and exclude filters are passed over.
            if (item.getFilter() instanceof TopNFilter) {
                continue;
            }
            if (!(item.getFilter() instanceof DiscreteFilter)) {
                continue;
            }
            DiscreteFilter df = (DiscreteFilter) item.getFilter();
            if (df.isAllAccepted() || df.isExclude()) {
                continue;
            }
            if (!dimensionBindingKeyEquals(topNKey, item.getField())) {
                continue;
            }
            // The first match in scan order wins. A null selection becomes an empty list, meaning
            // no members, while null from this method means no match at all.
            List<String> sel = df.getSelecteds();
            if (sel == null) {
                return new ArrayList<String>();
            }
            return new ArrayList<>(sel);
        }
        return null;
    }

    /**
     * 从附加过滤中查找 TopN 模式、与 TopN 同维的字符串离散条件，为第一轮 TopN 提供显式成员列表。
     *
     * @return 非 null 为最终 selecteds；{@code null} 表示无匹配条件
     */
    public static List<String> findTopNDiscreteMembersFromAdditionalFilters(
            AdditionalFilterDomain.AdditionalFilters additionalFilters,
            FilterItem topNFilterItem,
            II18nContext i18n,
            Map<String, MetaField> metaFields) {
        // Missing or empty additional filters yield null, meaning no match.
        if (additionalFilters == null || additionalFilters.getItems() == null || additionalFilters.getItems().isEmpty()) {
            return null;
        }
        String topNKey = topNDimensionBindingKey(topNFilterItem.getField());
        for (AdditionalFilterDomain.AdditionalFilterItem item : additionalFilters.getItems()) {
            // Candidates must be bound to a meta field, use discrete mode "TOPN"
            // (case-insensitive), and carry STRING values.
            if (!item.isMetaFieldBound()) {
                continue;
            }
            String mode = item.getDiscreteFilterMode();
            if (mode == null || !"TOPN".equalsIgnoreCase(mode)) {
                continue;
            }
            if (item.getValueDataType() == null || !DataType.STRING.name().equals(item.getValueDataType())) {
                continue;
            }
            MetaField mf = metaFields.get(item.getMetaFieldFullName());
            // The item's meta field must also be known in metaFields and support string-encoded
            // discrete selection; otherwise it is skipped.
            if (mf == null || !AdditionalFilterDomain.metaSupportsStringEncodedDiscreteSelection(mf)) {
                continue;
            }
            // A probe dimension field is built so the item's binding key is derived the same way
            // as the TopN field's before comparing.
            AnalyticalField probe = new AnalyticalField();
            probe.setName(item.getMetaFieldFullName());
            probe.setRole("dimension");
            probe.bindMetaField(mf);
            probe.fixMetaFieldBinding(metaFields);
            if (!dimensionBindingKeyEquals(topNKey, probe)) {
                continue;
            }
            List<String> prepared = AdditionalFilterDomain.prepareStringDiscreteSelectedsForAdditionalItem(item, metaFields, i18n);
            // As in the main-chart lookup, a null prepared selection becomes an empty list, so
            // only "no matching item" returns null.
            if (prepared == null) {
                return new ArrayList<String>();
            }
            return new ArrayList<String>(prepared);
        }
        return null;
    }

    /**
     * The key is the meta field's full name when bound, and otherwise the field's own name, so
     * bound and unbound fields can still match.
     */
    private static String topNDimensionBindingKey(AnalyticalField field) {
        if (field.getMetaField() != null && field.getMetaField().getFullName() != null) {
            return field.getMetaField().getFullName();
        }
        return field.getName();
    }

    private static boolean dimensionBindingKeyEquals(String topNKey, AnalyticalField f) {
        // A null TopN key never matches, even if the other field's key is also null.
        return topNKey != null && topNKey.equals(topNDimensionBindingKey(f));
    }

    /**
     * 从 Cuboid 中提取 TopN 维度值。按第一个度量的值对维度成员排序，
     * 并取前 N 或后 N 个维度值。
     *
     * @param cuboid 第一轮计算结果
     * @param n      取前 N 个
     * @param sortOrder 排序方向
     * @return 排序后的维度值列表
     */
    public static List<String> sortAndExtract(Cuboid cuboid, int n, String sortOrder) {
        // Without a target field, member values are normalized with a null field argument.
        return sortAndExtract(cuboid, null, n, sortOrder);
    }

    /**
     * 从 Cuboid 中提取 TopN 维度值。
     */
    public static List<String> sortAndExtract(Cuboid cuboid, AnalyticalField targetDimField, int n, String sortOrder) {
        // 收集维度值 → TopN聚合度量值列表（每个成员一行）
        List<Map.Entry<String, BigDecimal>> entries = new ArrayList<>();

        // 遍历 cuboid 的所有维度键, 并使用 per-member 聚合器读取度量
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey key = it.next();
            // Each cell's first aggregator supplies the ranking value. A missing aggregator array,
            // a null first aggregator or a non-BigDecimal value ranks as zero, so a member with no
            // value ties with a real zero.
            Aggregator[] aggs = cuboid.getNullableCellAggregators(key);
            BigDecimal value = BigDecimal.ZERO;
            // 第一轮使用第一个度量（TopN的聚合依据）
            if (aggs != null && aggs[0] != null && aggs[0].getValue() instanceof BigDecimal) {
                value = (BigDecimal) aggs[0].getValue();
            }
            Object member = key.getMember(0);
            // The member is normalized with the target field, so these strings use the same form
            // as the extract-all path.
            String dimValue = normalizeMemberValue(member, targetDimField);
            entries.add(new AbstractMap.SimpleEntry<>(dimValue, value));
        }

        // 按度量值排序
        Comparator<Map.Entry<String, BigDecimal>> comparator =
                Comparator.comparing(Map.Entry::getValue, Comparator.nullsFirst(Comparator.naturalOrder()));
        if ("TOP".equals(sortOrder)) {
            comparator = comparator.reversed();
        }
        // List.sort is stable, so members with equal values keep the cuboid iterator's order.
        entries.sort(comparator);

        // Worked example: A=5, B=9, C=2 with "TOP" and n=2 gives [B, A]. An n larger than the
        // member count returns all members, and a negative n makes Stream.limit throw
        // IllegalArgumentException.
        return entries.stream()
                .limit(n)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 从 Cuboid 中提取所有维度值。
     */
    public static List<String> extractAllDimensionValues(Cuboid cuboid) {
        return extractAllDimensionValues(cuboid, null);
    }

    /**
     * 从 Cuboid 中提取所有维度值。
     */
    public static List<String> extractAllDimensionValues(Cuboid cuboid, AnalyticalField targetDimField) {
        // One value per cuboid key in iterator order, with no sorting, limit or deduplication.
        List<String> values = new ArrayList<>();
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey key = it.next();
            Object member = key.getMember(0);
            values.add(normalizeMemberValue(member, targetDimField));
        }
        return values;
    }

    private static String normalizeMemberValue(Object member, AnalyticalField targetDimField) {
        // Both extract paths use this one normalization, so their member strings take the same
        // form.
        return ExpressionBuilderHelper.normalizeDiscreteMemberValue(member, targetDimField);
    }

    /**
     * 构建运行时下推过滤器：在目标维度上只保留给定的 TopN 维度值。
     *
     * @param topNValues 前 N 个维度值
     * @param targetDimField 目标维度字段
     * @return 运行时下推过滤器
     */
    public static AbstractRuntimeFilter.IRuntimePushdownFilter buildPushdownFilter(List<String> topNValues,
                                                                                    AnalyticalField targetDimField) {
        // Builds an include-only filter that keeps just the given values on the target dimension.
        return buildDiscretePushdownFilter(topNValues, targetDimField);
    }

    /**
     * 当 TopN 第一轮无数据时，构造一个等价于“过滤空集合”的过滤。
     */
    public static AbstractRuntimeFilter.IRuntimePushdownFilter buildEmptyResultPushdownFilter(AnalyticalField targetDimField) {
        // An empty include list keeps no members, so the following calculation sees no rows for
        // this dimension.
        return buildDiscretePushdownFilter(new ArrayList<String>(), targetDimField);
    }

    private static AbstractRuntimeFilter.IRuntimePushdownFilter buildDiscretePushdownFilter(List<String> selectedValues,
                                                                                            AnalyticalField targetDimField) {
        DiscreteFilter discreteFilter = new DiscreteFilter();
        // The filter is explicitly marked as not full-value and not exclude, so only the listed
        // members pass.
        discreteFilter.setFullValue(false);
        discreteFilter.setExclude(false);
        discreteFilter.setSelecteds(selectedValues);
        return AbstractRuntimeFilter.createDiscreteRuntimePushdownFilter(targetDimField, discreteFilter);
    }
}
