/*
 * Applies compiled conditional-style rules to individual points of a multi-series chart.
 * applyPointColors compiles the chart's style cards into targets and builds a layout that maps
 * horizontal-axis members to category indexes. It then walks every dimension key of the cuboid,
 * resolves the key's category index and builds rule reference bindings for that cell. For each
 * vertical-axis measure it then finds the chart node: through the series whose ordering value
 * equals the key's series member, or, when there are no series fields, through the series at the
 * measure's position. Each node found goes to
 * ConditionalStyleCuboidRefBindings.applyPointColorIfHit.
 */
package com.dornemex.abi.core.engine.conditional;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.datasource.meta.DSMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 将条件格式应用到图表数值轴各点的 {@link AbstractNormalChartModel.Node} 上
 */
public final class ConditionalStyleColumnLikeApplicator {

    /**
     * Static utility; never instantiated.
     */
    private ConditionalStyleColumnLikeApplicator() {
    }

    /**
     * 按 categoryIndex 与主轴测度，对每个点求值条件格式规则，命中时应用到对应节点
     *
     * @param chartMeta              图元，条件格式取自 {@link AbstractChart#getConditionalStyleCards()}
     * @param measuresForwardIndexStart 当前主轴测度在 cuboid 测度列中的起始下标
     * @param dataSourceMeta          构建规则引用绑定时使用的数据源元数据
     */
    public static void applyPointColors(
            MultiSeriesChartModel chart, AbstractChart chartMeta, SquareModel happySquare, Cuboid cuboid,
            FieldSet horizontalAxisFieldSet, FieldSet verticalAxisFieldSet, FieldSet seriesFieldSet,
            int measuresForwardIndexStart, List<AbstractNormalChartModel.Series> seriesSlice,
            DSMeta dataSourceMeta) {
        // Missing inputs or no style cards mean there is nothing to colour, so the method returns
        // without touching the chart.
        if (chart == null || chartMeta == null || happySquare == null
                || cuboid == null || seriesSlice == null) {
            return;
        }
        if (chartMeta.getConditionalStyleCards() == null || chartMeta.getConditionalStyleCards().isEmpty()) {
            return;
        }
        // Compiled afresh on every call; an empty result means there are no usable targets.
        Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(chartMeta.getConditionalStyleCards(), chartMeta);
        if (targets.isEmpty()) {
            return;
        }
        if (chart.getCategories() == null) {
            return;
        }
        // K is the number of final categories; every node list below is requested at this size, so
        // the category index t can address it.
        int K = chart.getCategories().size();
        if (K <= 0) {
            return;
        }
        // DV, DP and M are the field counts of the horizontal axis, the series and the vertical
        // axis, and a missing field set counts as zero. With no measures there are no points to
        // style.
        int DV = horizontalAxisFieldSet == null ? 0 : horizontalAxisFieldSet.getFieldCount();
        int DP = seriesFieldSet == null ? 0 : seriesFieldSet.getFieldCount();
        int M = verticalAxisFieldSet == null ? 0 : verticalAxisFieldSet.getFieldCount();
        if (M <= 0) {
            return;
        }
        // Without series fields, series j is paired with measure j below, so each measure must own
        // exactly one series; a mismatch aborts the whole pass.
        if (DP == 0 && seriesSlice.size() != M) {
            return;
        }
        // Cuboid keys hold the horizontal members first and the series members after them, so the
        // chosen series field sits at DV plus its index. Example: DV = 2 and the second series
        // field has an explicit sort, so the position is 3.
        int activeSeriesFieldIndex = resolveActiveSeriesFieldIndex(seriesFieldSet);
        int activeSeriesDimIdxInCuboid = DV + activeSeriesFieldIndex;
        Map<Object, AbstractNormalChartModel.Series> memberToSeries = new HashMap<>();
        // Series are indexed by ordering value so that a cuboid series member can find its series;
        // a duplicate ordering value keeps the last series.
        if (DP > 0) {
            for (AbstractNormalChartModel.Series ser : seriesSlice) {
                Object o = ser.getOrderingValue();
                memberToSeries.put(o, ser);
            }
        }
        // The layout is built from the chart's final categories, which are non-empty here, so
        // category indexes follow their displayed order.
        CuboidCategoryLayout layout = buildCuboidCategoryLayout(cuboid, DV, chart.getCategories());
        Meta meta = happySquare.getMeta();
        // Caches each horizontal member's resolved category index, so the exact and fuzzy lookups
        // run once per distinct member.
        Map<Object, Integer> cuboidMemberToCategory = new HashMap<>();
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey ck0 = it.next();
            int t;
            int ti = 0;
            if (DV > 0) {
                // Only the first key member (ti is 0) serves as the category member; keys too
                // short to hold it are skipped.
                if (ck0.getMemberCount() <= ti) {
                    continue;
                }
                Object m = ck0.getMember(ti);
                if (cuboidMemberToCategory.containsKey(m)) {
                    t = cuboidMemberToCategory.get(m);
                } else {
                    Integer idx = layout.memberToCategoryIndex.get(m);
                    // When the exact lookup misses, the fuzzy search returns a position in the
                    // member order, which equals the category index as long as no category repeats
                    // an ordering value. Unmatched members are skipped and not cached, so they are
                    // looked up again on every key.
                    if (idx == null) {
                        // 精确匹配不到时，按解包后的成员在成员顺序中查找
                        int fi = fuzzyIndexInMemberOrder(layout.distinctMembersInIterOrder, m);
                        if (fi < 0) {
                            continue;
                        }
                        t = fi;
                    } else {
                        t = idx;
                    }
                    cuboidMemberToCategory.put(m, t);
                }
            } else {
                // With no horizontal fields, every key maps to the single category 0.
                t = 0;
            }
            // Guards the node lookups below against indexes outside the K categories.
            if (t < 0 || t >= K) {
                continue;
            }
            Aggregator[] aggregators = cuboid.getCellAggregators(ck0);
            // Bindings are built once per cell and shared by every measure tested for that cell.
            Map<String, Object> bindings = ConditionalStyleCuboidRefBindings.build(
                    chartMeta, cuboid, ck0, aggregators, meta, happySquare, dataSourceMeta);
            if (DP > 0) {
                // Keys without a member at the series position are skipped, as are members with no
                // matching series in the slice.
                if (ck0.getMemberCount() <= activeSeriesDimIdxInCuboid) {
                    continue;
                }
                Object sMember = ck0.getMember(activeSeriesDimIdxInCuboid);
                AbstractNormalChartModel.Series ser = memberToSeries.get(sMember);
                if (ser == null) {
                    continue;
                }
                // The node list is sized to K and indexed by category t; only Node instances are
                // passed on for styling.
                List<AbstractNormalChartModel.INode> nodes = ser.getCategoryFitnessNodeList(K);
                AbstractNormalChartModel.INode nIn = nodes.get(t);
                if (nIn instanceof AbstractNormalChartModel.Node) {
                    AbstractNormalChartModel.Node node = (AbstractNormalChartModel.Node) nIn;
                    // Every vertical-axis measure is tested against the same node and bindings;
                    // measuresForwardIndexStart is not used on this path.
                    for (int j = 0; j < M; j++) {
                        AnalyticalField mf = verticalAxisFieldSet.getField(j);
                        ConditionalStyleCuboidRefBindings.applyPointColorIfHit(
                                node, mf, targets, bindings, happySquare);
                    }
                }
            } else {
                for (int j = 0; j < M; j++) {
                    // fu is the measure's column in the cuboid and is only range-checked here.
                    // Example: a start of 2 and j = 1 give column 3, which is kept only when there
                    // are at least four measure fields.
                    int fu = j + measuresForwardIndexStart;
                    if (fu < 0 || cuboid.getMeasureFields() == null
                            || fu >= cuboid.getMeasureFields().size()) {
                        continue;
                    }
                    AnalyticalField mf = verticalAxisFieldSet.getField(j);
                    // Series j holds measure j's points; the earlier size check guarantees that j
                    // is in range.
                    AbstractNormalChartModel.Series ser = seriesSlice.get(j);
                    List<AbstractNormalChartModel.INode> nodes = ser.getCategoryFitnessNodeList(K);
                    AbstractNormalChartModel.INode nn = nodes.get(t);
                    if (nn instanceof AbstractNormalChartModel.Node) {
                        ConditionalStyleCuboidRefBindings.applyPointColorIfHit(
                                (AbstractNormalChartModel.Node) nn, mf, targets, bindings, happySquare);
                    }
                }
            }
        }
    }

    /**
     * Picks the first series field with an explicit dimension sort, and falls back to index 0 when
     * none has one or there are no series fields.
     */
    private static int resolveActiveSeriesFieldIndex(FieldSet seriesFieldSet) {
        if (seriesFieldSet == null || seriesFieldSet.getFieldCount() <= 0) {
            return 0;
        }
        for (int i = 0; i < seriesFieldSet.getFieldCount(); i++) {
            AnalyticalField field = seriesFieldSet.getField(i);
            if (PieDimensionSortGate.hasExplicitDimensionSort(field)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Pairs the member order used by the fuzzy search with the map used for exact lookups.
     */
    private static final class CuboidCategoryLayout {

        private final List<Object> distinctMembersInIterOrder;

        private final Map<Object, Integer> memberToCategoryIndex;

        private CuboidCategoryLayout(List<Object> distinctMembersInIterOrder,
                                     Map<Object, Integer> memberToCategoryIndex) {
            this.distinctMembersInIterOrder = distinctMembersInIterOrder;
            this.memberToCategoryIndex = memberToCategoryIndex;
        }
    }

    private static CuboidCategoryLayout buildCuboidCategoryLayout(Cuboid cuboid, int horizontalFieldCount) {
        return buildCuboidCategoryLayout(cuboid, horizontalFieldCount, null);
    }

    /**
     * 建立横轴字段的唯一成员顺序和 member -> category 索引。
     * 有最终 categories 时，以最终 categories 的 orderingValue 顺序为准；
     * 否则按 cuboid 遍历顺序取第一维的唯一成员。
     */
    private static CuboidCategoryLayout buildCuboidCategoryLayout(Cuboid cuboid, int horizontalFieldCount,
                                                                  List<AbstractNormalChartModel.Category> categories) {
        // No horizontal fields or no cuboid gives an empty layout, so every exact and fuzzy lookup
        // misses.
        if (horizontalFieldCount <= 0 || cuboid == null) {
            return new CuboidCategoryLayout(new ArrayList<>(), new HashMap<>());
        }
        if (categories != null && !categories.isEmpty()) {
            List<Object> order = new ArrayList<>();
            Map<Object, Integer> memberToIndex = new HashMap<>();
            for (int i = 0; i < categories.size(); i++) {
                AbstractNormalChartModel.Category category = categories.get(i);
                Object member = category.getOrderingValue();
                // A null ordering value is kept as a member too: HashMap accepts a null key, and
                // the order list receives null only once.
                if (member == null) {
                    if (!memberToIndex.containsKey(null)) {
                        order.add(null);
                    }
                    putMemberIndexKeys(memberToIndex, null, i);
                    continue;
                }
                // A repeated ordering value appears once in the order, and the map keeps its first
                // category index because putMemberIndexKeys never overwrites.
                if (!memberToIndex.containsKey(member)) {
                    order.add(member);
                }
                putMemberIndexKeys(memberToIndex, member, i);
            }
            return new CuboidCategoryLayout(order, memberToIndex);
        }
        // Without categories, the distinct first-dimension members, taken in cuboid iteration
        // order, get indexes 0, 1, 2 and so on.
        LinkedHashSet<Object> distinct = new LinkedHashSet<>();
        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey ck = it.next();
            if (ck.getMemberCount() <= 0) {
                continue;
            }
            distinct.add(ck.getMember(0));
        }
        List<Object> order = new ArrayList<>(distinct);
        Map<Object, Integer> memberToIndex = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            putMemberIndexKeys(memberToIndex, order.get(i), i);
        }
        return new CuboidCategoryLayout(order, memberToIndex);
    }

    /**
     * Registers the member and, when it differs, its unwrapped form under the same index; existing
     * keys are never replaced, so the first index wins. Example: member A at 0 and a later member
     * that unwraps to A at 1 leave key A mapped to 0.
     */
    private static void putMemberIndexKeys(Map<Object, Integer> map, Object member, int index) {
        if (!map.containsKey(member)) {
            map.put(member, index);
        }
        Object unwrapped = ConditionalStyleCuboidRefBindings.unwrapMember(member);
        if (unwrapped != null && !Objects.equals(unwrapped, member) && !map.containsKey(unwrapped)) {
            map.put(unwrapped, index);
        }
    }

    /**
     * Linear search that compares each stored member and its unwrapped form with both m and its
     * unwrapped form, returning the first matching position, or -1 when nothing matches.
     */
    private static int fuzzyIndexInMemberOrder(List<Object> memberOrder, Object m) {
        if (memberOrder == null) {
            return -1;
        }
        Object um = ConditionalStyleCuboidRefBindings.unwrapMember(m);
        for (int j = 0; j < memberOrder.size(); j++) {
            Object o = memberOrder.get(j);
            if (Objects.equals(o, m) || Objects.equals(o, um)) {
                return j;
            }
            Object uo = ConditionalStyleCuboidRefBindings.unwrapMember(o);
            if (Objects.equals(uo, m) || Objects.equals(uo, um)) {
                return j;
            }
        }
        return -1;
    }
}
