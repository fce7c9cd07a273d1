/*
 * Builds a waterfall chart model from the cuboid. Each dimension key becomes an item holding an
 * optional stage member, a clause member and the first aggregator's number. The items are sorted,
 * and then a running total turns them into bars. Clause bars fill two parallel series: "start"
 * holds the running total before the item and "value" holds its own measure. Stage and total bars
 * get a null start and show the cumulative total. When sorting by measure, an OutputConfirmer
 * folds every clause beyond the top N negatives or positives of a stage into one "others" bar,
 * relying on the sort keeping each sign group contiguous.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.DiscreteColorConfirmer;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.square.chart.Waterfall;
import com.dornemex.abi.core.model.analysis.square.chart.property.WaterfallChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 瀑布图
 */
class MakerForWaterfall extends AbstractSquareViewMaker {

    /**
     * What runningAdd does for an item: This appends its own bar, None appends nothing because it
     * was folded into others, and StoredAndThis first appends the stored others bar and then its
     * own bar. From stageFinish, StoredAndThis only means the others bar must be appended.
     */
    private enum Output {
        This, None, StoredAndThis
    }

    /**
     * Tracks the current sign group within a stage and decides which clauses are folded. It must
     * see items in sorted order, with one sign group finishing before the other starts.
     */
    private static class OutputConfirmer {
        /**
         * A count of zero or less gives no handler, so every value of that sign is output.
         */
        private int _negativeTopN;

        private int _positiveTopN;

        private boolean _negativeAhead;

        private TopNHandler _negativeHandler;

        private TopNHandler _positiveHandler;

        /**
         * True while the negative group is current; the first value of the other sign flips it and
         * flushes the finished group's others.
         */
        private boolean _handlingNegative;

        /**
         * Two elements, {start, distance}, of the most recently flushed others bar.
         */
        private BigDecimal[] _othersWaitingToVisit;

        public OutputConfirmer(int negativeTopN, int positiveTopN, boolean negativeAhead) {
            _negativeTopN = negativeTopN;
            _positiveTopN = positiveTopN;
            _negativeAhead = negativeAhead;

            _negativeHandler = _negativeTopN > 0 ? new TopNHandler(_negativeTopN) : null;
            _positiveHandler = _positiveTopN > 0 ? new TopNHandler(_positiveTopN) : null;

            // At construction both counts are zero, so nothing is stored; the call only sets the
            // starting sign group.
            restart();
        }

        /**
         * Must be called when a stage ends so the current group's others can be flushed and both
         * counters start over for the next stage.
         */
        public Output stageFinish() {
            return restart();
        }

        /**
         * Only the current group's handler is checked, because the other group was already flushed
         * at the sign switch or never received values. It returns None or StoredAndThis, never
         * This.
         */
        private Output restart() {
            boolean stored = false;
            if (_negativeHandler != null) {
                if (_handlingNegative) {
                    stored = _negativeHandler.isStoredOthers();
                    _othersWaitingToVisit = _negativeHandler.keepOthers();
                }
                _negativeHandler.reset();
            }
            if (_positiveHandler != null) {
                if (!_handlingNegative) {
                    stored = _positiveHandler.isStoredOthers();
                    _othersWaitingToVisit = _positiveHandler.keepOthers();
                }
                _positiveHandler.reset();
            }
            // Each new stage begins with the group that sorts first.
            _handlingNegative = _negativeAhead;
            return stored ? Output.StoredAndThis : Output.None;
        }

        /**
         * Both handlers null means both top N settings are zero or less, so nothing is ever
         * folded.
         */
        public Output accept(BigDecimal value, BigDecimal start) {
            if (_negativeHandler == null && _positiveHandler == null) {
                return Output.This;
            }
            if (_negativeAhead)
                return handleNagativeAhead(value, start);

            return handlePositiveAhead(value, start);
        }

        private Output handleNagativeAhead(BigDecimal value, BigDecimal start) {
            Output output;
            //负数先出的考虑
            if (isNegative(value)) {
                if (_negativeHandler != null)
                    output = _negativeHandler.handle(value, start);
                else
                    output = Output.This;
            }
            else {
                if (_positiveHandler != null)
                    output = _positiveHandler.handle(value, start);
                else
                    output = Output.This;

                // First non-negative value after the negatives: the negative others bar is emitted
                // just before this clause. The first positive always gets This when a positive
                // handler exists, because its count starts at zero.
                if (_handlingNegative) {
                    _handlingNegative = false;
                    if (_negativeHandler != null && _negativeHandler.isStoredOthers()) {
                        _othersWaitingToVisit = _negativeHandler.keepOthers();
                        output = Output.StoredAndThis;
                    }
                }
            }
            return output;
        }

        private Output handlePositiveAhead(BigDecimal value, BigDecimal start) {
            Output output;
            //正数先出的考虑
            if (isNegative(value)) {
                if (_negativeHandler != null)
                    output = _negativeHandler.handle(value, start);
                else
                    output = Output.This;

                // Mirror of the negative-ahead case: the first negative flushes the positive
                // group's others before its own bar.
                if (!_handlingNegative) {
                    _handlingNegative = true;
                    if (_positiveHandler != null && _positiveHandler.isStoredOthers()) {
                        _othersWaitingToVisit = _positiveHandler.keepOthers();
                        output = Output.StoredAndThis;
                    }
                }
            }
            else {
                if (_positiveHandler != null)
                    output = _positiveHandler.handle(value, start);
                else
                    output = Output.This;
            }
            return output;
        }

        /**
         * Only meaningful right after a StoredAndThis result.
         */
        public BigDecimal getOthersStart() {
            return _othersWaitingToVisit[0];
        }

        public BigDecimal getOthersDistance() {
            return _othersWaitingToVisit[1];
        }
    }

    /**
     * Counts one sign group's values within a stage and sums those past the first topN. Example
     * with topN 2, values 5, 3, 2, 1 and starts 0, 5, 8, 10: the first two return This; the third
     * records start 8 and distance 2; the fourth makes the distance 3. keepOthers then gives {8,
     * 3}.
     */
    private static class TopNHandler {
        private int _topN;
        private int _count;
        private BigDecimal _othersStart;
        private BigDecimal _othersDistance;

        public TopNHandler(int topN) {
            _topN = topN;
            reset();
        }

        public void reset() {
            _count = 0;
            _othersStart = null;
            _othersDistance = null;
        }

        public Output handle(BigDecimal value, BigDecimal start) {
            Output output;
            if (_count < _topN) {
                output = Output.This;
            }
            else {
                // Only the first folded value sets the start. runningAdd keeps adding folded
                // measures to its total, so the start plus the summed distance spans exactly the
                // folded items.
                if (_count == _topN) {
                    _othersStart = start;
                }
                // A null value is counted but adds nothing to the distance.
                _othersDistance = (value == null ? _othersDistance
                        : _othersDistance == null ? value : _othersDistance.add(value));
                output = Output.None;
            }
            _count++;
            return output;
        }

        /**
         * True once at least one value has been folded, that is, once more than topN values were
         * seen.
         */
        public boolean isStoredOthers() {
            return _count >= (_topN + 1);
        }

        public BigDecimal[] keepOthers() {
            return new BigDecimal[] { _othersStart, _othersDistance };
        }
    }

    /**
     * One cuboid cell reduced to stage, clause and measure. The ordering groups items by stage
     * first and then orders clauses within each stage by name or by signed measure.
     */
    private class SortableItem implements Comparable<SortableItem> {
        private Comparable<?> _stage;

        private Comparable<?> _clause;

        private BigDecimal _measure;

        public SortableItem(Object stage, Object clause, BigDecimal measure) {
            _stage = (Comparable<?>) stage;
            _clause = (Comparable<?>) clause;
            _measure = measure;
        }

        public Comparable<?> getStage() {
            return _stage;
        }

        public Comparable<?> getClause() {
            return _clause;
        }

        public BigDecimal getMeasure() {
            return _measure;
        }

        @Override
        public int compareTo(SortableItem o) {
            // The member comparison needs the total number of dimensions, so a null field list
            // counts as one.
            int dimCount = getCuboid().getDimensionFields() != null
                    ? getCuboid().getDimensionFields().size()
                    : 1;
            int compared;
            // The stage follows the chart-axis member order only when the sort context exists and
            // the stage field has an explicit sort. Otherwise the locale comparator is used.
            if (_waterfallMemberCompareCtx != null && _hasStage && _stageField != null
                    && PieDimensionSortGate.hasExplicitDimensionSort(_stageField)) {
                compared = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        _waterfallMemberCompareCtx,
                        0,
                        dimCount,
                        true,
                        _stageField,
                        _stage,
                        o._stage,
                        waterfallMemberKey(_stage),
                        waterfallMemberKey(o._stage),
                        null);
            }
            else {
                compared = getCommonComparator().compare(_stage, o._stage);
            }

            if (compared == 0) {
                // The clause is dimension index 1 when a stage occupies index 0, otherwise index
                // 0.
                int clauseDimIdx = _hasStage ? 1 : 0;
                if (getDesignChartProperty().isSortByName()) {
                    if (_waterfallMemberCompareCtx != null && _clauseField != null
                            && PieDimensionSortGate.hasExplicitDimensionSort(_clauseField)) {
                        compared = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                                _waterfallMemberCompareCtx,
                                clauseDimIdx,
                                dimCount,
                                true,
                                _clauseField,
                                _clause,
                                o._clause,
                                waterfallMemberKey(_clause),
                                waterfallMemberKey(o._clause),
                                null);
                    }
                    else {
                        compared = getCommonComparator().compare(_clause, o._clause);
                    }
                }
                else {
                    // Equal measures fall back to the clause order, so ties stay deterministic.
                    compared = getCommonComparator().compare(_measure, o._measure);
                    if (compared == 0) {
                        if (_waterfallMemberCompareCtx != null && _clauseField != null
                                && PieDimensionSortGate.hasExplicitDimensionSort(_clauseField)) {
                            compared = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                                    _waterfallMemberCompareCtx,
                                    clauseDimIdx,
                                    dimCount,
                                    true,
                                    _clauseField,
                                    _clause,
                                    o._clause,
                                    waterfallMemberKey(_clause),
                                    waterfallMemberKey(o._clause),
                                    null);
                        }
                        else {
                            compared = getCommonComparator().compare(_clause, o._clause);
                        }
                    }
                    else if (_measure != null && o._measure != null) {
                        boolean thisNegative = isNegative(_measure);
                        boolean anotherNegative = isNegative(o._measure);
                        if (thisNegative && anotherNegative) {
                            if (!getDesignChartProperty().isNegativeOrderAsc()) {
                                compared = -compared;
                            }
                        }
                        else if (!thisNegative && !anotherNegative) {
                            if (!getDesignChartProperty().isPositiveOrderAsc()) {
                                compared = -compared;
                            }
                        }
                        else if (!getDesignChartProperty().isNegativeAhead()) {
                            compared = -compared;
                        }
                    }
                }
            }
            return compared;
        }
    }

    private boolean _hasStage;

    private AnalyticalField _stageField;

    private AnalyticalField _clauseField;

    private AnalyticalField _measureField;

    /**
     * Created lazily by getCommonComparator.
     */
    private CommonComparator _comparer;

    /** 与图表轴一致的瀑布排序上下文（无图表语义排序配置时为 {@code null} 走原逻辑） */
    private CategoryAxisMemberCompareContext _waterfallMemberCompareCtx;

    /**
     * The three colors stay null when there is no custom palette, and categories then get no
     * color.
     */
    private String _positiveColor;

    private String _negativeColor;

    private String _stageColor;

    private MultiSeriesChartModel _chart;

    /**
     * Both node lists grow together with the categories, one entry each per appended bar, so
     * indexes line up across the series.
     */
    private List<AbstractNormalChartModel.INode> _distanceValueNodes;

    private List<AbstractNormalChartModel.INode> _startValueNodes;

    private Waterfall getDesignChartModel() {
        return (Waterfall) getModel().getChartModel();
    }

    private WaterfallChartProperty getDesignChartProperty() {
        return (WaterfallChartProperty) getModel().getChartModel().getChartProperty();
    }

    /**
     * Callers check beforehand that the clause and measure field sets are not empty. The stage
     * field is read only when its set has a field.
     */
    private void parseDesignModel() {
        _hasStage = getDesignChartModel().getStageFieldSet().getFieldCount() > 0;

        _stageField = _hasStage ? getDesignChartModel().getStageFieldSet().getField(0) : null;
        _clauseField = getDesignChartModel().getClauseFieldSet().getField(0);
        _measureField = getDesignChartModel().getMeasureFieldSet().getField(0);
    }

    /**
     * Without a clause or a measure field, the chart is returned with its two series and no
     * categories.
     */
    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        initChartModel();

        if (getDesignChartModel().getClauseFieldSet().getFieldCount() > 0
                && getDesignChartModel().getMeasureFieldSet().getFieldCount() > 0) {
            // A cuboid with no cells gets the single zero placeholder bar.
            if (getCuboid().getCellCount() == 0) {
                makeChartWhenDataEmpty();
            } else {
                parseDesignModel();
                prepareColor();
                List<SortableItem> items = sort();
                runningAdd(items);
                // 设置默认千分位与保留小数位
                _chart.getSeries(0).setFormatString(_measureField.getUsableNumberFormat());
            }
        }

        return _chart;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        initChartModel();

        makeChartWhenDataEmpty();

        return _chart;
    }

    /**
     * "value" is added first, so it is series 0, which makeChart later formats with the measure's
     * number format.
     */
    private void initChartModel() {
        _chart = new MultiSeriesChartModel();
        _distanceValueNodes = _chart.addSeries("value").getNodes();
        _startValueNodes = _chart.addSeries("start").getNodes();
    }

    /**
     * One unlabeled category with zero start and distance, plus a fixed value scope, so an empty
     * chart still renders an axis.
     */
    private void makeChartWhenDataEmpty() {
        _chart.addCategory(new AbstractNormalChartModel.Category());
        _chart.addValueScope("0", "1");
        _startValueNodes.add(createNodeNotNull(BigDecimal.ZERO, null));
        _distanceValueNodes.add(createNodeNotNull(BigDecimal.ZERO, null));
    }

    /**
     * Any missing or empty palette returns early, leaving all three colors null.
     */
    private void prepareColor() {
        List<String> colors = null;
        CustomPalette customPalette = getDesignChartProperty().getCustomPalette();
        if (customPalette == null) {
            return;
        }
        colors = customPalette.getColors();
        if (colors == null || colors.isEmpty())
            return;

        String[] paletteColors = colors.toArray(new String[0]);
        DiscreteColorConfirmer discreteColorConfirmer = new DiscreteColorConfirmer(paletteColors, getI18nContext());

        // The tags 1, -1 and 0 are passed as ordering values so the confirmer yields distinct
        // colors for positive, negative and stage bars.
        _positiveColor = makeColor(discreteColorConfirmer, 1);
        _negativeColor = makeColor(discreteColorConfirmer, -1);
        _stageColor = makeColor(discreteColorConfirmer, 0);
    }

    /**
     * Collects one item per dimension key and returns them sorted. The key layout matches
     * parseDesignModel: the stage at position 0, then the clause.
     */
    private List<SortableItem> sort() {
        List<SortableItem> items = new ArrayList<SortableItem>();
        Iterator<CompositeKey> ip = getCuboid().createDimensionKeyIterator();
        while (ip.hasNext()) {
            CompositeKey dimKey = ip.next();

            Object stage;
            Object clause;
            if (_hasStage) {
                stage = dimKey.getMember(0);
                clause = dimKey.getMember(1);
            }
            else {
                stage = null;
                clause = dimKey.getMember(0);
            }
            // Only the first aggregator is used, matching the single measure field.
            BigDecimal measure = getCuboid().getCellAggregators(dimKey)[0].getNumberValue();

            SortableItem item = new SortableItem(stage, clause, measure);
            items.add(item);
        }

        // The context must exist before sorting, because compareTo reads it. It is nulled
        // afterwards so later code does not keep it.
        prepareWaterfallDimensionSortContext();
        Collections.sort(items);
        _waterfallMemberCompareCtx = null;
        return items;
    }

    /**
     * Builds a context only when the stage or clause field has an explicit dimension sort.
     * Otherwise it stays null and compareTo uses the plain comparator.
     */
    private void prepareWaterfallDimensionSortContext() {
        _waterfallMemberCompareCtx = null;
        Cuboid cuboid = getCuboid();
        List<AnalyticalField> dims = cuboid.getDimensionFields();
        if (dims == null || dims.isEmpty()) {
            return;
        }
        boolean any = false;
        if (_stageField != null && PieDimensionSortGate.hasExplicitDimensionSort(_stageField)) {
            any = true;
        }
        if (_clauseField != null && PieDimensionSortGate.hasExplicitDimensionSort(_clauseField)) {
            any = true;
        }
        if (!any) {
            return;
        }
        int dc = dims.size();
        SortableByMeasure[] sm = new SortableByMeasure[dc];
        // Only dimensions configured for measure sort get a SortableByMeasure; the other slots
        // stay null.
        for (int d = 0; d < dc; d++) {
            AnalyticalField f = dims.get(d);
            if (f.getSortConfig() != null && f.getSortConfig().isMeasureSort()) {
                sm[d] = PieDimensionSortGate.buildMeasureSortForPie(f, null, cuboid);
            }
        }
        _waterfallMemberCompareCtx = new CategoryAxisMemberCompareContext(
                getI18nContext().getLanManager().getLocale(),
                dc,
                this::formatValue,
                i -> i >= 0 && i < sm.length ? sm[i] : null);
    }

    /**
     * Wraps one member in a key for the member comparison; a null member gives an empty key.
     */
    private static CompositeKey waterfallMemberKey(Object m) {
        CompositeKey k = new CompositeKey();
        if (m != null) {
            k.addMember(m);
        }
        return k;
    }

    /**
     * Walks the sorted items once, appending clause bars, per-stage others bars and stage bars in
     * display order. No top N folding happens when sorting by name.
     */
    private void runningAdd(List<SortableItem> items) {
        OutputConfirmer confirmer = null;
        if (!getDesignChartProperty().isSortByName()) {
            confirmer = new OutputConfirmer(getDesignChartProperty().getNegativeTopN(), getDesignChartProperty()
                    .getPositiveTopN(), getDesignChartProperty().isNegativeAhead());
        }

        // With a stage and start-from-stage set, the first stage's clauses are not drawn. They
        // still add to the total, so the first stage bar shows their sum as the starting level.
        boolean outputClause = !_hasStage || !getDesignChartProperty().isStartFromStage();
        Comparable<?> lastStage = null;
        BigDecimal total = BigDecimal.ZERO;
        for (SortableItem item : items) {
            Comparable<?> stage = item.getStage();
            BigDecimal measure = item.getMeasure();

            if (_hasStage) {
                // A change of stage closes the previous one: its others bar comes first, then a
                // stage bar with the cumulative total so far. From then on, clauses are drawn.
                if (lastStage != null && getCommonComparator().compare(stage, lastStage) != 0) {
                    outputClause = true;
                    if (confirmer != null && confirmer.stageFinish() == Output.StoredAndThis) {
                        appendClauseOfOthers(confirmer);
                    }

                    String label = formatValue(lastStage, _stageField);
                    appendStage(label, total);
                }
            }

            if (outputClause) {
                // The clause's start is the total before adding its own measure.
                Output output = (confirmer == null ? Output.This : confirmer.accept(measure, total));
                if (output == Output.StoredAndThis) {
                    appendClauseOfOthers(confirmer);
                }
                if (output == Output.This || output == Output.StoredAndThis) {
                    String label = formatValue(item.getClause(), _clauseField);
                    BigDecimal startValue = total;
                    BigDecimal distanceValue = measure;
                    appendClause(label, startValue, distanceValue);
                }
            }

            lastStage = stage;
            // The total advances even for folded clauses, which keeps others bars and later
            // clauses aligned; null measures are skipped.
            if (measure != null) {
                total = total.add(measure);
            }
        }

        // Flushes the others of the last stage or, without stages, of the whole list.
        if (confirmer != null && confirmer.stageFinish() == Output.StoredAndThis) {
            appendClauseOfOthers(confirmer);
        }

        // 添加汇总
        if (_hasStage || !getDesignChartProperty().isWithoutTotal()) {
            String label = (_hasStage
                    ? formatValue(lastStage, _stageField)
                    : Messages.getLangMessage(getI18nContext(), "total", "累计"));
            appendStage(label, total);
        }
    }

    /**
     * A null start node makes the bar's distance the full cumulative total.
     */
    private void appendStage(String label, BigDecimal distanceValue) {
        addOneCategory(label, _stageColor);
        _startValueNodes.add(null);
        _distanceValueNodes.add(createNodeNotNull(distanceValue, _measureField));
    }

    private void appendClause(String label, BigDecimal startValue, BigDecimal distanceValue) {
        // The color follows the sign of the distance, and a null distance takes the positive
        // color.
        String color = isNegative(distanceValue) ? _negativeColor : _positiveColor;
        addOneCategory(label, color);
        _startValueNodes.add(createNodeNotNull(startValue, null));
        _distanceValueNodes.add(createNodeNotNull(distanceValue, _measureField));
    }

    private void appendClauseOfOthers(OutputConfirmer confirmer) {
        String label = Messages.getLangMessage(getI18nContext(), "others", "其它");
        BigDecimal startValue = confirmer.getOthersStart();
        BigDecimal distanceValue = confirmer.getOthersDistance();
        appendClause(label, startValue, distanceValue);
    }

    private void addOneCategory(String label, String color) {
        AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
        category.setLabel(label);
        if (color != null) {
            category.setColor(color);
        }
        _chart.addCategory(category);
    }

    /**
     * Builds a throwaway category only to carry the ordering tag for the color lookup.
     */
    private String makeColor(DiscreteColorConfirmer discreteColorConfirmer, int tag) {
        AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
        category.setOrderingValue(tag);
        return discreteColorConfirmer.getColor(category, "");
    }

    private CommonComparator getCommonComparator() {
        if (_comparer == null) {
            Locale locale = getI18nContext().getLanManager().getLocale();
            _comparer = new CommonComparator(locale);
            // Built once per maker with the I18n locale and reused for every stage and clause
            // comparison.
            _comparer.setEmptyAheadAlways(false);
        }
        return _comparer;
    }

    /**
     * Null counts as non-negative.
     */
    private static boolean isNegative(BigDecimal value) {
        return value != null && value.signum() < 0;
    }
}
