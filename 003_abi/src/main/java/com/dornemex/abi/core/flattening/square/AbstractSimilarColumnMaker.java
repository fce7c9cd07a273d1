/*
 * Builds a multi-series column-style chart model from an aggregated cuboid whose dimension keys
 * hold the category-axis field first and the series fields after it. makeChart runs a fixed
 * sequence: parseDesignModel reads field counts and reference lines, and an optional sort/TopN
 * pass copies the cuboid into a shell that later reads prefer. scanDimension then creates
 * categories and series, scanMeasure fills their nodes, and information series, reference lines,
 * style scripts and conditional colours are layered on top. The category and series maps, with
 * their reverse maps, are shared by every later step, so categories and series must exist before
 * any node is placed. Subclasses supply the axis field sets, the reference lines and the scope
 * collector that feeds reference-line calculators.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.conditional.CompiledTarget;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCuboidRefBindings;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.func.AbstractConditionStyleExecuteContext;
import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.refline.AbstractReflineCalculator;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MeasureSortSubcuboidResolver;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the category, primary and series field sets, the reference lines and a scope
 * collector; sorting, node placement and colouring are fixed here. The fields below are filled by
 * parseDesignModel and the scans during makeChart.
 */
abstract class AbstractSimilarColumnMaker extends AbstractSquareViewMaker {

    /**
     * Counts and positions read from the design model by parseDesignModel. Only the first category
     * field is read, as cuboid dimension 0. The active series field sits at cuboid dimension
     * _cAxisDimCount plus _activeSeriesFieldIndex, so with one category field and active series
     * index 1 it is dimension 2.
     */
    private int _cAxisDimCount, _seriesDimCount, _pAxisMeasureCount, _activeSeriesFieldIndex, _activeSeriesDimIdxInCuboid;
    /**
     * The series field that drives series ordering and member lookup, together with its
     * measure-based sort values; both stay null when no series fields are configured.
     */
    private AnalyticalField _activeSeriesField;
    private SortableByMeasure _activeSeriesMeasureSort;

    /**
     * Added to each primary-axis measure index before a cell's aggregator array is read, so with
     * an offset of 2 the first primary measure is read from aggregator 2. It defaults to 0 and is
     * applied in scanMeasure and AddibleSortProcessor, but not to the measure index found for
     * measure sorting or for information fields.
     */
    private int _measureIndexOffset = 0;

    /** The map of catetory and its category value(key is member in cuboid dimension). */
    private Map<Object, AbstractNormalChartModel.Category> _categoryMap = new HashMap<Object, AbstractNormalChartModel.Category>();

    /** The map of category and its category member(key is category) */
    private Map<AbstractNormalChartModel.Category, Object> _categoryMemberMap = new HashMap<AbstractNormalChartModel.Category, Object>();

    /** The map of series and its series field value */
    private Map<Object, AbstractNormalChartModel.Series> _seriesMap = new HashMap<Object, AbstractNormalChartModel.Series>();

    /**
     * Reverse of _seriesMap, letting sort comparators and InfoMaker turn a series back into its
     * cuboid member; it is filled only for series created from series-field members.
     */
    private Map<AbstractNormalChartModel.Series, Object> _seriesMemberMap = new HashMap<AbstractNormalChartModel.Series, Object>();

    /**
     * One calculator per reference line whose measure index falls within the primary axis; left
     * null when there is none, which makeChart uses to skip adding paintable lines.
     */
    private List<AbstractReflineCalculator> _reflineCalculators;

    /**
     * Set when any calculator reports that it needs the raw values; scanMeasure builds a scope
     * collector only in that case.
     */
    private boolean _needCollectValue = false;

    /**
     * Cuboid shell that receives the sorted and TopN-trimmed cells. Once set, getMyCuboid returns
     * it instead of the original cuboid, and its presence also switches category ordering to the
     * sort result.
     */
    private AbstractSortProcessor.CuboidShell _sortedInsteadCuboid;

    /**
     * 获得坐标轴分类字段组。
     *
     * @return
     */
    abstract protected FieldSet getCategoryAxis();

    /**
     * 获得坐标轴主要字段组。
     *
     * @return
     */
    abstract protected FieldSet getPrimaryAxis();

    /**
     * 获得坐标轴数据系列字段组。
     *
     * @return
     */
    abstract protected FieldSet getSeriesFieldSet();

    /**
     * 获得参考线。参考线按度量序号对应主要字段。
     *
     * @return
     */
    abstract protected List<Refline> getReflines();

    /**
     * 获得信息字段组。信息字段可以参照某个主要字段。
     *
     * @return
     */
    protected FieldSet getInfomationFieldSet() {
        // Returning null means InfoMaker finds no fields and adds no information series.
        return null;
    }

    /**
     * 根据分类/系列序号找 图表上 对应字段 在 排序Cuboid。
     *
     * @param dimIdxInCuboid 该字段在cuboid中的下标
     * @return
     */
    @Override
    protected Cuboid findSortSubcuboid(int dimIdxInCuboid) {
        // Without an engine output there is nothing to search, and createSortProcessorImpl then
        // skips building a measure sort map.
        IEngineOutput engine = getEngineOutputer();
        if (engine == null) {
            return null;
        }

        // Only one series field is active at a time, so the resolver is told that the series part
        // of the key has one dimension or none.
        int seriesDimCount = this._activeSeriesField != null ? 1 : 0;

        // Indices below the category-field count address the category (row) axis. Anything at or
        // above it is shifted to a series-relative index; for example, with one category field,
        // index 1 becomes series index 0.
        if (dimIdxInCuboid < this._cAxisDimCount) {
            return MeasureSortSubcuboidResolver.findRowAxisSortSubcuboid(engine, dimIdxInCuboid, this._cAxisDimCount, seriesDimCount);
        }

        int seriesDimIdx = dimIdxInCuboid - this._cAxisDimCount;
        return MeasureSortSubcuboidResolver.findColumnAxisSortSubcuboid(engine, seriesDimIdx, this._cAxisDimCount, seriesDimCount);
    }

    /**
     * Chooses one of three outcomes. It returns a measure sort on the first category field
     * (carrying any TopN settings), or a category TopN that orders by member comparison when no
     * measure sort applies, or null when neither is configured. makeChart calls this only when the
     * primary axis has measures, and uses the result only when category fields exist.
     */
    protected AbstractSortProcessor createSortProcessor() {
        SortConfig dimSortConfig = resolveDimensionMeasureSortConfig();
        if (dimSortConfig == null) {
            TopNConfig topCfg = resolveChartTopNConfig();
            // TopN without a measure sort needs a positive count and at least one category field;
            // a zero or negative count falls through to null.
            if (topCfg != null && topCfg.getTopN() > 0 && this._cAxisDimCount > 0) {
                AnalyticalField categoryField = this.getCategoryAxis().getField(0);
                return createCategoryAxisTopNProcessor(categoryField, topCfg.getTopN(), topCfg.isOthersAsAnItem());
            }
            return null;
        }

        TopNConfig topCfg = resolveChartTopNConfig();
        // With a measure sort but no TopN configuration, -1 is passed as the TopN count and
        // othersAsItem is false.
        int topN = topCfg != null ? topCfg.getTopN() : -1;
        boolean othersAsItem = topCfg != null && topCfg.isOthersAsAnItem();

        return createSortProcessorImpl(dimSortConfig, topN, othersAsItem);
    }

    /**
     * Only the two chart property types that expose a TopN configuration yield one; a missing
     * model, a missing chart model or any other property type gives null.
     */
    private TopNConfig resolveChartTopNConfig() {
        AbstractChartProperty p = this.getModel() != null && this.getModel().getChartModel() != null
                ? this.getModel().getChartModel().getChartProperty()
                : null;
        if (p instanceof XSYNChartProperty) {
            return ((XSYNChartProperty) p).getTopNConfig();
        }
        if (p instanceof YSXNChartProperty) {
            return ((YSXNChartProperty) p).getTopNConfig();
        }
        return null;
    }

    /**
     * Builds an anonymous processor that ranks categories purely by comparing their members the
     * way the category axis does, then keeps the top N in ascending order. Its according value is
     * null for every cell, so the ranking comes from sortSortableItems alone.
     */
    private AbstractSortProcessor createCategoryAxisTopNProcessor(final AnalyticalField categoryField, final int topN, final boolean othersAsAnItem) {
        final Locale locale = this.getI18nContext().getLanManager().getLocale();
        // The measure sort built for dimension 0 is handed to the compare context, whose lookup
        // returns it only for dimension 0 and null for any other index.
        final SortableByMeasure measureSort = categoryField == null ? null : this.buildSingleDimensionMeasureSort(categoryField, 0);
        final CategoryAxisMemberCompareContext ctx = new CategoryAxisMemberCompareContext(locale, 1, this::formatValue,
                dimIdx -> dimIdx == 0 ? measureSort : null);

        AbstractColumnSortProcessor processor = new AbstractColumnSortProcessor() {
            @Override
            protected BigDecimal confirmAccordingValue(Aggregator[] aggregators) {
                // No numeric ranking value is needed, because sortSortableItems compares members
                // directly.
                return null;
            }

            @Override
            protected void sortSortableItems(AbstractSortProcessor.SortableItem[] allItems) {
                // Arrays.sort on objects is stable, so items whose members compare equal keep the
                // order in which preSort first met them.
                Arrays.sort(allItems, (a, b) -> this.compareCategoryMembers(a.getCategoryValue(), b.getCategoryValue()));
            }

            private int compareCategoryMembers(Object m1, Object m2) {
                // A null category field falls back to a locale-aware comparison of the raw member
                // values.
                if (categoryField == null) {
                    return MemberSortComparisonService.compareCategoryMemberValues(locale, m1, m2);
                }
                return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        ctx,
                        0,
                        1,
                        true,
                        categoryField,
                        m1,
                        m2,
                        null,
                        null,
                        null
                );
            }
        };
        // The order is fixed ascending; the TopN count and the others flag come from the chart's
        // TopN configuration.
        processor.setTopN(topN);
        processor.setOthersAsAnItem(othersAsAnItem);
        processor.setAscendent(true);
        return processor;
    }

    /**
     * 分类轴维度字段的 <b>MEASURE</b> 排序配置；排序度量不在cuboid度量列表中时返回 null。
     */
    protected SortConfig resolveDimensionMeasureSortConfig() {
        // Each early return rejects one precondition: no category field, a null first field, a
        // sort that is not by measure, or a sort measure absent from the cuboid's measure list.
        // Returning null sends createSortProcessor to its TopN-only path.
        if (this._cAxisDimCount <= 0) {
            return null;
        }

        AnalyticalField categoryField = this.getCategoryAxis().getField(0);
        if (categoryField == null) {
            return null;
        }

        SortConfig sc = categoryField.getSortConfig();
        if (sc == null || !sc.isMeasureSort()) {
            return null;
        }

        // A negative index means the sort measure is not among the cuboid measures, so there are
        // no values to sort by.
        int measureIdx = CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(sc, this.getCuboid().getMeasureFields());
        if (measureIdx < 0) {
            return null;
        }

        return sc;
    }

    private Cuboid getMyCuboid() {
        // Every read after the sort step goes through here, so the scans see the sorted and
        // trimmed cells whenever a shell was made.
        return _sortedInsteadCuboid == null ? super.getCuboid() : _sortedInsteadCuboid;
    }

    /**
     * Must be set before makeChart runs, since scanMeasure applies the offset while reading
     * aggregators.
     */
    public void setCuboidMeasureIndexOffset(int offset) {
        this._measureIndexOffset = offset;
    }

    private int getCuboidMeasureIndex(int idx) {
        return idx + this._measureIndexOffset;
    }

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        // Must run first: every later step reads the counts, the active series field and the
        // reference-line calculators that it sets.
        parseDesignModel();
        MultiSeriesChartModel chart = new MultiSeriesChartModel();

        // There is no data.
        if (getMyCuboid().getCellCount() == 0) {
            // An empty cuboid still yields a drawable chart with one zero-valued category.
            makeChartWhenDataEmpty(chart);
        } else if (_pAxisMeasureCount > 0) {
            // 仅当主要轴已配置度量时才排序。
            AbstractSortProcessor sortProcessor = createSortProcessor();
            // A shell is made only when a processor exists and a category field is present,
            // because the sort groups cells by the member at dimension 0.
            if (sortProcessor != null && this._cAxisDimCount > 0) {
                // 排序和TopN的结果写入单独的 _sortedInsteadCuboid，之后取值优先使用它。
                _sortedInsteadCuboid = copyShellWithOthersAggregations(getCuboid());
                // Reads the original cuboid and writes the sorted, possibly others-merged cells
                // into the shell.
                sortProcessor.sortAndTopN(getCuboid(), _sortedInsteadCuboid);
            }

            // scanDimension must precede scanMeasure, because scanMeasure finds each node's slot
            // from its category's position in the chart and looks up series in the maps that
            // scanDimension fills.
            scanDimension(chart);
            scanMeasure(chart);

            // 信息字段生成单独的信息系列，其分类数量与一般的系列保持一致。
            InfoMaker infoMaker = new InfoMaker(chart);
            // Constructed after the data series exist, because the constructor sizes the info
            // series from the data series count and scan maps members to their sorted series
            // positions.
            infoMaker.scan(chart);

            // The calculators received values during scanMeasure; each now contributes one
            // paintable line built from what it collected.
            if (_reflineCalculators != null) {
                List<AbstractNormalChartModel.PaintableLine> pls = chart.createOneAxisPaintableLines();
                for (AbstractReflineCalculator calculator : _reflineCalculators) {
                    pls.add(calculator.getResult(getI18nContext()));
                }
            }

            // Only top-level style expressions that contain an addGuideline or setColor call are
            // gathered, and they then run against the finished chart.
            List<IExpr> targetExprs = new ArrayList<IExpr>();
            divideStyleScripts(getModel(), targetExprs);
            executeStyleScripts(chart, targetExprs);

            applyConditionalStylesToColumnLikeChartNodes(chart);

            chart.setPalette(getAllColorValue());
        }

        return chart;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        // Unlike makeChart, this does not call parseDesignModel, so the series name depends on the
        // measure count already held, which gives an empty name on a fresh instance.
        MultiSeriesChartModel chart = new MultiSeriesChartModel();
        makeChartWhenDataEmpty(chart);
        return chart;
    }

    /**
     * Create a CommonDiscreateColorValueMaker and set the flag ColorValueLogical as true to this ColorValueMaker.
     */
    @Override
    protected AbstractSquareViewMaker.AbstractColorValueMaker createColorValueMaker() {
        AbstractSquareViewMaker.CommonDiscreateColorValueMaker maker = new AbstractSquareViewMaker.CommonDiscreateColorValueMaker();
        maker.setColorValueLogical(true);
        return maker;
    }

    /**
     * 当没有数据时，生成只有一个分类的图表，该分类项值为零，文本为空。
     */
    protected void makeChartWhenDataEmpty(MultiSeriesChartModel chart) {
        // The single node carries zero, has no measure field and has blank text, so the chart
        // draws one empty slot.
        AbstractNormalChartModel.Node node = createNode(BigDecimal.ZERO, null);
        node.setText("");

        AbstractNormalChartModel.Series series = new AbstractNormalChartModel.Series();
        // With measures configured, the lone series is named after the first primary measure;
        // otherwise its name is blank.
        series.setName(_pAxisMeasureCount > 0 ? this.getMeasureTitle(this.getPrimaryAxis().getField(0)) : "");
        // The node list is sized for one category before slot 0 is replaced.
        series.getCategoryFitnessNodeList(1).set(0, node);

        chart.addCategory(new AbstractNormalChartModel.Category());
        chart.setSeries(new ArrayList<AbstractNormalChartModel.Series>());
        chart.getSeries().add(series);
        // A fixed value scope of 0 to 1 gives the value axis a range even though the only value is
        // zero.
        chart.addValueScope("0", "1");
    }

    /**
     * Reads the design into fields used by every later step. Reference lines whose measure index
     * falls outside the primary axis are skipped; with two primary measures, index 2 or -1 is
     * ignored. Each remaining line gets a calculator bound to its primary measure field.
     */
    private void parseDesignModel() {
        _cAxisDimCount = getCategoryAxis().getFieldCount();
        _seriesDimCount = getSeriesFieldSet().getFieldCount();
        _pAxisMeasureCount = getPrimaryAxis().getFieldCount();
        _activeSeriesFieldIndex = resolveActiveSeriesFieldIndex();
        _activeSeriesDimIdxInCuboid = _cAxisDimCount + _activeSeriesFieldIndex;
        _activeSeriesField = resolveActiveSeriesField();
        // The measure sort for the active series field is built against its cuboid dimension, so
        // it matches that field's position in the dimension keys.
        _activeSeriesMeasureSort = _activeSeriesField == null ? null : this.buildSingleDimensionMeasureSort(_activeSeriesField, _activeSeriesDimIdxInCuboid);

        List<Refline> reflines = getReflines();
        if (reflines != null) {
            for (Refline refline : reflines) {
                int measureIndex = refline.getMeasureIndex();
                if (measureIndex < 0 || measureIndex >= this._pAxisMeasureCount) {
                    continue;
                }

                AbstractReflineCalculator calculator = AbstractReflineCalculator.create(refline);
                AnalyticalField measureField = getPrimaryAxis().getField(measureIndex);
                calculator.setMeasureField(measureField);
                if (_reflineCalculators == null) {
                    _reflineCalculators = new ArrayList<AbstractReflineCalculator>();
                }
                _reflineCalculators.add(calculator);
                // A single calculator that needs collected values is enough to make scanMeasure
                // build a scope collector.
                if (calculator.isNeedCollect()) {
                    _needCollectValue = true;
                }
            }
        }
    }

    /**
     * Picks the first series field with an explicit dimension sort, so that field drives ordering
     * and lookup; with no such field, or no series fields at all, index 0 is used. For example, if
     * only the second of three series fields has a sort, the active index is 1.
     */
    private int resolveActiveSeriesFieldIndex() {
        if (this._seriesDimCount <= 0) {
            return 0;
        }
        FieldSet seriesFieldSet = this.getSeriesFieldSet();
        for (int i = 0; i < this._seriesDimCount; i++) {
            AnalyticalField field = seriesFieldSet.getField(i);
            if (PieDimensionSortGate.hasExplicitDimensionSort(field)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Null when there are no series fields; callers test for this before using the field.
     */
    private AnalyticalField resolveActiveSeriesField() {
        if (this._seriesDimCount <= 0) {
            return null;
        }
        return this.getSeriesFieldSet().getField(this._activeSeriesFieldIndex);
    }

    /**
     * Colours are assigned only after sorting, one per series in the final order, using the series
     * field text and the series field as colour inputs.
     */
    private void sortSeriesAndConfirmColor(MultiSeriesChartModel chart, AnalyticalField colorField) {
        if (chart.getSeries() == null) {
            return;
        }

        sortSeriesWithDimensionSortConfig(chart);

        for (AbstractNormalChartModel.Series series : chart.getSeries()) {
            series.setColor(makeDiscreteColorValue(series, series.getSeriesFieldText(), colorField, false));
        }
    }

    /**
     * Three orderings are possible. The chart's default locale sort applies when the active series
     * field has no explicit sort. A measure-value ordering with member tie-breaks applies when it
     * sorts by measure. Otherwise a member comparison is used, which may still consult the active
     * measure sort.
     */
    private void sortSeriesWithDimensionSortConfig(MultiSeriesChartModel chart) {
        Locale locale = this.getI18nContext().getLanManager().getLocale();

        if (this._seriesDimCount <= 0 || this._activeSeriesField == null || !PieDimensionSortGate.hasExplicitDimensionSort(this._activeSeriesField)) {
            chart.sortSeries(locale);
            return;
        }

        SortConfig activeSortConfig = this._activeSeriesField.getSortConfig();
        // The built measure sort values are also required; a measure sort config without built
        // values falls through to the member comparison below.
        if (activeSortConfig != null && activeSortConfig.isMeasureSort() && _activeSeriesMeasureSort != null) {
            // 按度量值排序，值相同时按成员比较。
            CategoryAxisMemberCompareContext tieBreakCtx = new CategoryAxisMemberCompareContext(
                    locale,
                    1,
                    this::formatValue,
                    dimIdx -> null);
            // Each series is mapped to its member (falling back to its ordering value), turned
            // into the same single-member key used for measure lookups, and compared by that
            // member's measure value. Missing values sort after present ones in ascending order;
            // because the whole result is negated for descending order, they then come first.
            Comparator<AbstractNormalChartModel.Series> measureComparator = (s1, s2) -> {
                Object member1 = _seriesMemberMap.containsKey(s1) ? _seriesMemberMap.get(s1) : s1.getOrderingValue();
                Object member2 = _seriesMemberMap.containsKey(s2) ? _seriesMemberMap.get(s2) : s2.getOrderingValue();
                String k1 = toSeriesMemberMapKey(member1);
                String k2 = toSeriesMemberMapKey(member2);
                BigDecimal v1 = k1 == null ? null : _activeSeriesMeasureSort.getSortValue(k1);
                BigDecimal v2 = k2 == null ? null : _activeSeriesMeasureSort.getSortValue(k2);
                int cmp = compareNullableBigDecimal(v1, v2);
                if (cmp != 0) {
                    return this._activeSeriesMeasureSort.isAscending() ? cmp : -cmp;
                }
                // Equal values, or two missing ones, fall through to an ascending member
                // comparison, so ties are ordered by member regardless of the measure direction.
                return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        tieBreakCtx,
                        0,
                        1,
                        true,
                        this._activeSeriesField,
                        member1,
                        member2,
                        null,
                        null,
                        null);
            };
            chart.getSeries().sort(measureComparator);

            return;
        }

        // The compare context returns the active measure sort for any dimension index, and the
        // same sort is also passed directly to the comparison.
        CategoryAxisMemberCompareContext compareContext = new CategoryAxisMemberCompareContext(
                locale,
                1,
                this::formatValue,
                dimIdx -> _activeSeriesMeasureSort);
        chart.getSeries().sort((s1, s2) -> {
            Object member1 = _seriesMemberMap.containsKey(s1) ? _seriesMemberMap.get(s1) : s1.getOrderingValue();
            Object member2 = _seriesMemberMap.containsKey(s2) ? _seriesMemberMap.get(s2) : s2.getOrderingValue();
            return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                    compareContext,
                    0,
                    1,
                    true,
                    this._activeSeriesField,
                    member1,
                    member2,
                    null,
                    null,
                    _activeSeriesMeasureSort);
        });
    }

    /**
     * Orders null after any number: (null, 5) gives 1, (5, null) gives -1 and two nulls give 0.
     * Two numbers compare with BigDecimal.compareTo, so 2.0 and 2.00 are equal.
     */
    private int compareNullableBigDecimal(BigDecimal v1, BigDecimal v2) {
        if (v1 == null && v2 == null) {
            return 0;
        }
        if (v1 == null) {
            return 1;
        }
        if (v2 == null) {
            return -1;
        }
        return v1.compareTo(v2);
    }

    /**
     * Returns the live member-to-series map itself to code in the same package.
     */
    final Map<Object, AbstractNormalChartModel.Series> getSeriesMap() {
        return this._seriesMap;
    }

    /**
     * Builds the lookup key the same way preSort does for categories: a one-member composite key
     * passed to buildCuboidMapKey with the same arguments. The result may be null, in which case
     * the comparator treats the measure value as missing.
     */
    private String toSeriesMemberMapKey(Object member) {
        CompositeKey key = new CompositeKey();
        key.addMember(member);
        return SortableByMeasure.buildCuboidMapKey(key, 0, 0, true);
    }

    /**
     * Tests membership by cuboid member, including the null member used when no category field
     * exists.
     */
    final boolean isCategoryJoined(Object member) {
        return _categoryMap.containsKey(member);
    }

    /**
     * Goes through cacheCategory, so the reverse map stays in step with the forward map.
     */
    final void joinCategory(Object member, AbstractNormalChartModel.Category category) {
        cacheCategory(member, category);
    }

    final AbstractNormalChartModel.Category searchCategory(Object member) {
        return this._categoryMap.get(member);
    }

    /**
     * Create a category and set the value of the category.
     *
     * @param member
     * @param categoryField
     * @return
     */
    protected AbstractNormalChartModel.Category createCategory(Object member, AnalyticalField categoryField) {
        // Label and value both derive from the formatted member text. The raw member becomes the
        // ordering value, which collectCategory later replaces with the sort position on the sort
        // path.
        AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
        String text = this.formatValue(member, categoryField);
        String value = encodeCategoryValue(member, text);
        category.setLabel(text);
        category.setValue(value);
        category.setOrderingValue(member);
        return category;
    }

    /**
     * Both maps are written together; category sorting reads the reverse map to get back the
     * member behind each category.
     */
    private void cacheCategory(Object member, AbstractNormalChartModel.Category category) {
        this._categoryMap.put(member, category);
        this._categoryMemberMap.put(category, member);
    }

    /**
     * Hook run after series sorting and before category sorting, letting subclasses adjust the
     * category list; it does nothing here.
     */
    protected void fixCategory(MultiSeriesChartModel chart) {
    }

    /**
     * 扫描轴字段值，生成分类和系列，最后对系列和分类排序。
     */
    private void scanDimension(MultiSeriesChartModel chart) throws AnalysisException {
        // Walks every dimension key of the cuboid in use, creating each category once and, for
        // dynamic series, each series once, then sorts both.
        Cuboid cuboid = getMyCuboid();

        // Without a category field, every cell belongs to one category stored under the key null,
        // so the later scans use category index 0.
        if (_cAxisDimCount == 0) {
            AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
            this._categoryMap.put(null, category);
            chart.addCategory(category);
        } else {
            AnalyticalField categoryField = getCategoryAxis().getField(0);
            String categoryFieldTitle = categoryField.getTitle(getI18nContext());
            chart.setCategoryTitle(categoryFieldTitle);
        }

        AnalyticalField onlyOneMeasureField = null;
        // Without series fields, each primary measure becomes a fixed series in measure order,
        // ordered by its cuboid measure index and coloured at once; scanMeasure relies on series i
        // matching measure i.
        if (_seriesDimCount == 0) {
            for (int i = 0; i < this._pAxisMeasureCount; i++) {
                AnalyticalField measureField = getPrimaryAxis().getField(i);
                String measureTitle = this.getMeasureTitle(measureField);

                AbstractNormalChartModel.Series series = chart.addSeries(measureTitle);
                series.setOrderingValue(this.getCuboidMeasureIndex(i));
                series.setFormatString(measureField.getUsableNumberFormat());
                series.setColor(makeDiscreteColorValue(series, measureTitle, null, true));
            }
        } else {
            // If there is a series dimension field and only one measure
            //	field, then the dimension values are series names.
            if (_pAxisMeasureCount == 1) {
                // Series come from series-field members only when there is exactly one measure.
                // With several measures and series fields, no series are created here, and
                // scanMeasure then places no nodes.
                onlyOneMeasureField = getPrimaryAxis().getField(0);
            }

            // Non-null here, because series fields exist and resolveActiveSeriesField therefore
            // returned one.
            String seriesFieldTitle = _activeSeriesField.getTitle(this.getI18nContext());
            chart.setSeriesFieldTitle(seriesFieldTitle);
        }

        boolean isDynamicSeries = this._seriesDimCount > 0 && onlyOneMeasureField != null;

        // Tracks the members already placed on the chart during this scan. A category may already
        // be cached by the sort processor, so the cache alone cannot tell whether it was added.
        Set<Object> existCategoryMembers = new HashSet<Object>();

        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            // Checked for each key, so a long scan can be interrupted.
            this.checkUserStop();

            CompositeKey dimKey = itKeys.next();
            int dimIdx = 0;

            if (this._cAxisDimCount > 0) {
                Object member = dimKey.getMember(dimIdx);
                AbstractNormalChartModel.Category category = this._categoryMap.get(member);

                // On the sort path, collectCategory has normally created and cached this category
                // already; otherwise it is created here, with its field taken from the cuboid.
                if (category == null) {
                    AnalyticalField categoryField = cuboid.getDimensionField(dimIdx);
                    category = this.createCategory(member, categoryField);

                    this.makePcdCategoryAsParent(member, categoryField, category);

                    this.cacheCategory(member, category);
                }

                if (existCategoryMembers.add(member)) {
                    // 可以保证无重复。
                    chart.addCategory(category);
                }
            }

            dimIdx += this._cAxisDimCount;
            if (isDynamicSeries) {
                // The series member is read at the active series field's position, not at the
                // first series position.
                Object member = dimKey.getMember(this._activeSeriesDimIdxInCuboid);
                AbstractNormalChartModel.Series series = this._seriesMap.get(member);

                if (series == null) {
                    String text = this.formatValue(member, cuboid.getDimensionField(this._activeSeriesDimIdxInCuboid));
                    // Every dynamic series is named after the single measure, while the member
                    // text goes into the series field value and text, which later feed colouring.
                    series = chart.addSeries(this.getMeasureTitle(onlyOneMeasureField));
                    series.setOrderingValue(member);
                    series.setSeriesFieldValueText(encodeCategoryValue(member, text), text);
                    series.setFormatString(onlyOneMeasureField.getUsableNumberFormat());
                    this._seriesMap.put(member, series);
                    this._seriesMemberMap.put(series, member);
                }
            }
        }

        // Fixed measure series were already coloured as they were created, so only dynamic series
        // are sorted and coloured here.
        if (isDynamicSeries) {
            sortSeriesAndConfirmColor(chart, this._activeSeriesField);
        }

        fixCategory(chart);

        // Categories are sorted last, after all of them have been added and the fixCategory hook
        // has run.
        sortCategoriesWithDimensionSortConfig(chart);
    }

    /**
     * On the sort path, categories keep the order set by the sort processor and the others
     * category is moved to the end. Otherwise the chart's default sort applies, unless the first
     * category field has an explicit sort, in which case members are compared by measure values or
     * by member.
     */
    private void sortCategoriesWithDimensionSortConfig(MultiSeriesChartModel chart) {
        Locale locale = this.getI18nContext().getLanManager().getLocale();

        if (_sortedInsteadCuboid != null) {
            // 排序/TopN 路径：分类按排序结果排列，"其他"项移到最后。
            chart.sortCategories(locale);
            List<AbstractNormalChartModel.Category> categories = chart.getCategories();
            // Only the first others category is moved: [A, Others, B] becomes [A, B, Others]. The
            // loop breaks right after the move, so the shifted indices are never revisited.
            for (int i = 0; i < categories.size(); i++) {
                Object member = this._categoryMemberMap.get(categories.get(i));
                if (member instanceof AbstractSortProcessor.OthersMember) {
                    categories.add(categories.remove(i));
                    break;
                }
            }
            return;
        }

        if (this._cAxisDimCount <= 0) {
            chart.sortCategories(locale);
            return;
        }

        AnalyticalField categoryField = this.getCategoryAxis().getField(0);
        // A category field without an explicit sort gets the chart's default locale ordering.
        if (categoryField == null || !PieDimensionSortGate.hasExplicitDimensionSort(categoryField)) {
            chart.sortCategories(locale);
            return;
        }

        if (categoryField.getSortConfig() != null && categoryField.getSortConfig().isMeasureSort()) {
            // Measure values are built for dimension 0 and used both by the context lookup and by
            // the direct comparison.
            SortableByMeasure categoryMeasureSort = this.buildSingleDimensionMeasureSort(categoryField, 0);
            CategoryAxisMemberCompareContext compareContext = new CategoryAxisMemberCompareContext(
                    locale,
                    1,
                    this::formatValue,
                    dimIdx -> categoryMeasureSort);
            chart.getCategories().sort((c1, c2) -> {
                // Members come from the reverse map, falling back to the category's ordering value
                // for categories that are not in it.
                Object member1 = this._categoryMemberMap.containsKey(c1) ? this._categoryMemberMap.get(c1) : c1.getOrderingValue();
                Object member2 = this._categoryMemberMap.containsKey(c2) ? this._categoryMemberMap.get(c2) : c2.getOrderingValue();
                return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        compareContext,
                        0,
                        1,
                        true,
                        categoryField,
                        member1,
                        member2,
                        null,
                        null,
                        categoryMeasureSort);
            });
            return;
        }

        // An explicit sort that is not by measure compares members only, with no measure values.
        CategoryAxisMemberCompareContext compareContext = new CategoryAxisMemberCompareContext(
                locale,
                1,
                this::formatValue,
                dimIdx -> null);
        chart.getCategories().sort((c1, c2) -> {
            Object member1 = this._categoryMemberMap.containsKey(c1) ? this._categoryMemberMap.get(c1) : c1.getOrderingValue();
            Object member2 = this._categoryMemberMap.containsKey(c2) ? this._categoryMemberMap.get(c2) : c2.getOrderingValue();
            return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                    compareContext,
                    0,
                    1,
                    true,
                    categoryField,
                    member1,
                    member2,
                    null,
                    null,
                    null);
        });
    }

    /**
     * Colours individual nodes from conditional style cards; line charts, and charts whose cards
     * compile to no targets, are skipped. Each cell gets its own reference bindings, and every
     * primary measure is tested against the node it feeds.
     */
    private void applyConditionalStylesToColumnLikeChartNodes(MultiSeriesChartModel chart) {
        AbstractChart chartMeta = this.getModel().getChartModel();
        if (chartMeta.getChartType() == SquareChartType.Line) {
            return;
        }
        if (chartMeta.getConditionalStyleCards() == null || chartMeta.getConditionalStyleCards().isEmpty()) {
            return;
        }

        Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(chartMeta.getConditionalStyleCards(), chartMeta);
        if (targets.isEmpty()) {
            return;
        }

        // categoryCount sizes node lists the same way scanMeasure did, and categoryIndexMap caches
        // each member's position so indexOf runs once per member.
        int categoryCount = chart.getCategories().size();
        Map<Object, Integer> categoryIndexMap = new HashMap<Object, Integer>();
        Cuboid cuboid = getMyCuboid();
        Meta meta = this.getModel().getMeta();
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();

            int categoryIdx = 0;
            int dimIdx = 0;

            if (_cAxisDimCount > 0) {
                Object member = dimKey.getMember(dimIdx);

                if (categoryIndexMap.containsKey(member)) {
                    categoryIdx = categoryIndexMap.get(member);
                } else {
                    AbstractNormalChartModel.Category category = this._categoryMap.get(member);
                    categoryIdx = chart.getCategories().indexOf(category); //无可避免的索引查找
                    categoryIndexMap.put(member, categoryIdx);
                }
            }

            dimIdx += this._cAxisDimCount;

            Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
            // Data source meta is passed only when both the addendum visitor and its data source
            // visitor exist; otherwise the bindings receive null.
            DSMeta dsm = null;
            if (this.getAddendumDataVisitor() != null && this.getAddendumDataVisitor().getDataSourceVisitor() != null) {
                dsm = this.getAddendumDataVisitor().getDataSourceVisitor().getMeta();
            }
            // Bindings are built per cell from its key and aggregators, so conditions can refer to
            // that cell's own values.
            Map<String, Object> refBindings = ConditionalStyleCuboidRefBindings.build(chartMeta, cuboid, dimKey, aggs, meta, this.getModel(), dsm);

            // With series fields, each cell maps to one node of its series, and every primary
            // measure is tested against that same node.
            if (_seriesDimCount > 0) {
                Object member = dimKey.getMember(this._activeSeriesDimIdxInCuboid);
                AbstractNormalChartModel.Series series = this._seriesMap.get(member);
                // Cells whose member has no series, as when several measures share series fields,
                // are skipped.
                if (series == null) {
                    continue;
                }

                List<AbstractNormalChartModel.INode> nodes = series.getCategoryFitnessNodeList(categoryCount);
                AbstractNormalChartModel.INode inode = nodes.get(categoryIdx);
                // Only real nodes are coloured; other node kinds in the list are left as they are.
                if (inode instanceof AbstractNormalChartModel.Node) {
                    AbstractNormalChartModel.Node node = (AbstractNormalChartModel.Node) inode;
                    for (int mi = 0; mi < _pAxisMeasureCount; mi++) {
                        AnalyticalField mf = this.getPrimaryAxis().getField(mi);
                        ConditionalStyleCuboidRefBindings.applyPointColorIfHit(node, mf, targets, refBindings, this.getModel());
                    }
                }

                continue;
            }

            // Without series fields, measure i's node lives in series i at this category, matching
            // scanMeasure's layout.
            for (int i = 0; i < this._pAxisMeasureCount; i++) {
                AnalyticalField mf = this.getPrimaryAxis().getField(i);
                List<AbstractNormalChartModel.INode> nodes = chart.getSeries(i).getCategoryFitnessNodeList(categoryCount);
                AbstractNormalChartModel.INode inode = nodes.get(categoryIdx);
                if (inode instanceof AbstractNormalChartModel.Node) {
                    ConditionalStyleCuboidRefBindings.applyPointColorIfHit((AbstractNormalChartModel.Node) inode, mf, targets, refBindings, this.getModel());
                }
            }
        }
    }

    /**
     * 设置测量值。
     */
    private void scanMeasure(MultiSeriesChartModel chart) {
        // Places one node per cell and measure, and feeds values to the reference-line collector
        // when one is needed. Category positions come from the already sorted category list.
        int categoryCount = chart.getCategories().size();
        Map<Object, Integer> categoryIndexMap = new HashMap<Object, Integer>();
        AbstractScopeCollector scopeCollector = _needCollectValue ? this.createScopeCollector(categoryCount) : null;

        Cuboid cuboid = getMyCuboid();
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();

            int categoryIdx = 0;
            int dimIdx = 0;

            if (_cAxisDimCount > 0) {
                Object member = dimKey.getMember(dimIdx);

                // Every member met here was given a category by scanDimension over the same
                // cuboid, so indexOf finds it; the position is then cached per member.
                if (categoryIndexMap.containsKey(member)) {
                    categoryIdx = categoryIndexMap.get(member);
                } else {
                    AbstractNormalChartModel.Category category = this._categoryMap.get(member);
                    categoryIdx = chart.getCategories().indexOf(category); //无可避免的索引查找
                    categoryIndexMap.put(member, categoryIdx);
                }
            }

            dimIdx += this._cAxisDimCount;

            // With series fields, only the first primary measure is placed, read at
            // getCuboidMeasureIndex(0), and collected as measure 0.
            if (this._seriesDimCount > 0) {
                Object member = dimKey.getMember(this._activeSeriesDimIdxInCuboid);
                AbstractNormalChartModel.Series series = this._seriesMap.get(member);
                if (series == null) {
                    continue;
                }

                List<AbstractNormalChartModel.INode> nodes = series.getCategoryFitnessNodeList(categoryCount);

                if (_pAxisMeasureCount > 0) {
                    int cuboidMeasureIdx = this.getCuboidMeasureIndex(0);
                    Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
                    // The aggregator array follows the cuboid's measure order, so the offset index
                    // must fall within it.
                    Aggregator agg = aggs[cuboidMeasureIdx];
                    BigDecimal measureValue = agg.getNumberValue();
                    AbstractNormalChartModel.Node node = createNode(measureValue, cuboid.getMeasureField(cuboidMeasureIdx));
                    nodes.set(categoryIdx, node);

                    if (scopeCollector != null) {
                        scopeCollector.collect(0, categoryIdx, measureValue);
                    }
                }
            } else {
                // Aggregators are fetched once per cell, and each measure i goes to series i; for
                // example, with offset 1 and two measures, aggregators 1 and 2 fill series 0 and
                // 1.
                Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
                for (int i = 0; i < this._pAxisMeasureCount; i++) {
                    int cuboidMeasureIdx = this.getCuboidMeasureIndex(i);
                    Aggregator agg = aggs[cuboidMeasureIdx];
                    BigDecimal measureValue = agg.getNumberValue();
                    AbstractNormalChartModel.Node node = createNode(measureValue, cuboid.getMeasureField(cuboidMeasureIdx));
                    List<AbstractNormalChartModel.INode> nodes = chart.getSeries(i).getCategoryFitnessNodeList(categoryCount);
                    nodes.set(categoryIdx, node);

                    if (scopeCollector != null) {
                        scopeCollector.collect(i, categoryIdx, measureValue);
                    }
                }
            }
        }

        // finish runs once after all cells, which lets stacked collectors pass per-category
        // totals.
        if (scopeCollector != null) {
            scopeCollector.finish(chart);
        }
    }

    /**
     * Create a collector of measure values for the reference lines.
     */
    protected abstract AbstractScopeCollector createScopeCollector(int categoryCount);

    /**
     * Picks the top-level style expressions that call addGuideline or setColor anywhere inside
     * them, matching names case-insensitively. Each expression is searched breadth-first through
     * operator sub-expressions, and the search stops at the first match, so an expression is added
     * at most once and in its original order.
     */
    static void divideStyleScripts(SquareModel squareModel, List<IExpr> collector) {
        List<IExpr> exprs = squareModel.getChartModel().getChartProperty().getStyleExprs();
        if (exprs == null) {
            return;
        }

        for (int i = 0; i < exprs.size(); i++) {
            IExpr expr = exprs.get(i);
            List<IExpr> queue = new LinkedList<IExpr>();
            queue.add(expr);
            while (!queue.isEmpty()) {
                IExpr one = queue.remove(0);
                // A function expression is checked by name before its operator children are
                // queued.
                if (one instanceof AbstractFunctionExpr) {
                    String functionName = ((AbstractFunctionExpr) one).getName();
                    if ("addGuideline".equalsIgnoreCase(functionName) || "setColor".equalsIgnoreCase(functionName)) {
                        collector.add(expr);
                        break;
                    }
                }

                // Only operator expressions add children to the queue; other expression types end
                // that branch.
                if (one instanceof AbstractOpExpr) {
                    IExpr[] subs = ((AbstractOpExpr) one).getSubExprs();
                    for (int k = 0; k < subs.length; k++) {
                        queue.add(subs[k]);
                    }
                }
            }
        }
    }

    private void executeStyleScripts(MultiSeriesChartModel chart, List<IExpr> targetExprs) {
        if (targetExprs == null || targetExprs.size() == 0) {
            return;
        }

        // A continuous category field makes the CATEGORY variable yield the ordering value instead
        // of the label.
        boolean isCategoryContinuous = this._cAxisDimCount > 0 ? this.getCategoryAxis().getField(0).isContinuous() : false;

        // One context is shared by all scripts, so the cursor positions left by one script are
        // where the next one starts.
        ScriptExecuteContext ctx = new ScriptExecuteContext();
        ctx.setI18nContext(this.getI18nContext());
        ctx.setParamSource(this.getModel());
        ctx.setCategoryContinuous(isCategoryContinuous);
        ctx.setChart(chart);

        for (int i = 0; i < targetExprs.size(); i++) {
            IExpr expr = targetExprs.get(i);
            runExpr(expr, ctx);
        }
    }

    /**
     * Only ExecuteException is caught and logged at debug level, so a failing script does not stop
     * the remaining ones.
     */
    private void runExpr(IExpr expr, ScriptExecuteContext ctx) {
        try {
            expr.execute(ctx);
        } catch (ExecuteException ex) {
            LogUtil.debug("Execute style-script error.", ex);
        }
    }
    //
    /// \brief A collector for collecting values of measure.
    ///

    protected abstract class AbstractScopeCollector {

        /**
         * Sink for reference-line values: collect is called per placed value with its measure and
         * category index, and finish is called once after the scan.
         */
        public abstract void collect(int measureIndex, int categoryIndex, BigDecimal value);
        public abstract void finish(MultiSeriesChartModel chart);
    }
    //
    /// \brief The collector for multi series model.
    ///

    protected class MultiSeriesScopeCollector extends AbstractScopeCollector {

        protected MultiSeriesScopeCollector() {
            super();
        }

        @Override
        public void collect(int measureIndex, int categoryIndex, BigDecimal value) {
            // Passes each value straight to the calculators responsible for its measure index,
            // leaving nothing for finish; in the series path, every value arrives as measure 0.
            // The calculator list is non-null whenever a collector exists, because collectors are
            // built only when a calculator needs collection.
            for (AbstractReflineCalculator calculator : _reflineCalculators) {
                if (calculator.isOnDuty(measureIndex)) {
                    calculator.collect(value);
                }
            }
        }

        @Override
        public void finish(MultiSeriesChartModel chart) {
        }
    }
    //
    /// \brief The collector for stacked model.
    ///

    protected class StackedScopeCollector extends AbstractScopeCollector {

        /**
         * Sums values per category into a positive and a negative stack and, in finish, hands each
         * category's net total to every calculator regardless of measure index. For values 5, -2
         * and 3 in one category, the stacks hold 8 and -2, and 6 is collected.
         */
        private BigDecimal[] _positiveStack;
        private BigDecimal[] _negativeStack;

        public StackedScopeCollector(int categoryCount) {
            super();
            this.setCategoryCount(categoryCount);
        }

        /**
         * Resets both stacks to zero for categoryCount slots; category indices passed to collect
         * must be below this count.
         */
        public final void setCategoryCount(int categoryCount) {
            _positiveStack = new BigDecimal[categoryCount];
            _negativeStack = new BigDecimal[categoryCount];
            for (int i = 0; i < categoryCount; i++) {
                _positiveStack[i] = BigDecimal.ZERO;
                _negativeStack[i] = BigDecimal.ZERO;
            }
        }

        @Override
        public void collect(int measureIndex, int categoryIndex, BigDecimal value) {
            // Null values are ignored; zero lands in the negative stack, where it changes nothing.
            if (value != null) {
                if (value.compareTo(BigDecimal.ZERO) > 0) {
                    this._positiveStack[categoryIndex] = this._positiveStack[categoryIndex].add(value);
                } else {
                    this._negativeStack[categoryIndex] = this._negativeStack[categoryIndex].add(value);
                }
            }
        }

        @Override
        public void finish(MultiSeriesChartModel chart) {
            for (int i = 0; i < this._positiveStack.length; i++) {
                BigDecimal positive = this._positiveStack[i];
                BigDecimal negative = this._negativeStack[i];
                BigDecimal added = positive.add(negative);

                // Each calculator gets one net value per category, whichever measure it covers.
                for (AbstractReflineCalculator calculator : _reflineCalculators) {
                    calculator.collect(added);
                }
            }
        }
    }

    /**
     * Create a sort processor which sorts the categories by the appointed measure.
     */
    protected AbstractColumnSortProcessor createSortProcessorImpl(SortConfig sc, int topN, boolean othersAsAnItem) {
        // The index found in the cuboid's measure list is used directly for aggregator lookups,
        // without the primary-axis offset.
        int measureIndex = CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(sc, this.getCuboid().getMeasureFields());
        if (measureIndex < 0) {
            return null;
        }

        AbstractColumnSortProcessor sortProcessor = new AppointedMeasureSortProcessor(measureIndex);
        // An unset direction defaults to ascending.
        Order dir = sc.getDirectionOrDefaultAsc();
        sortProcessor.setAscendent(dir == Order.ASC);
        sortProcessor.setTopN(topN);
        sortProcessor.setOthersAsAnItem(othersAsAnItem);

        // When a sort sub-cuboid is found, its values for the sort measure become the ranking
        // source and replace per-cell values in preSort; otherwise the processor ranks by the
        // appointed measure of each cell.
        Cuboid subCuboid = this.findSortSubcuboid(0);
        if (subCuboid != null) {
            SortableByMeasure measureSortMap = SortableByMeasure.extractMeasureValues(
                    subCuboid,
                    measureIndex,
                    dir,
                    0,
                    0,
                    true,
                    measureIndex);
            if (measureSortMap != null) {
                sortProcessor.setMeasureSortMap(measureSortMap);
            }
        }

        return sortProcessor;
    }

    /**
     * Copy a new shell from the cuboid and set the aggregations which are used to merge
     * the 'others' member into a new aggregator in the shell.
     *
     * @param cuboid
     * @return
     */
    private AbstractSortProcessor.CuboidShell copyShellWithOthersAggregations(Cuboid cuboid) {
        // The shell copies the cuboid, and each measure is given the aggregation used when cells
        // are merged into the others member.
        AbstractSortProcessor.CuboidShell shell = AbstractSortProcessor.CuboidShell.copyShellFrom(cuboid);

        List<AnalyticalField> measureFields = cuboid.getMeasureFields();
        int measureCount = measureFields.size();
        List<Aggregation> aggregations = new ArrayList<Aggregation>(measureCount);
        for (int i = 0; i < measureCount; i++) {
            Aggregation original = measureFields.get(i).getAggregation();
            aggregations.add(mapAggregationForOthersMerge(original));
        }
        shell.setAppointedAggregations(aggregations);

        return shell;
    }

    /**
     * Map an aggregation to the aggregation used in the others shell.
     * <p>
     * SUM/AVG/MAX/MIN keep the original aggregation; all others are merged with SUM.</p>
     */
    private static Aggregation mapAggregationForOthersMerge(Aggregation original) {
        switch (original) {
            case SUM:
            case AVG:
            case MAX:
            case MIN:
                return original;
            default:
                return Aggregation.SUM;
        }
    }

    /**
     * Base for processors that group cells by the category member at dimension 0, rank them, and
     * fold cells beyond TopN into an others member. It also creates categories as they are ranked,
     * writing into the outer maker's caches.
     */
    protected abstract class AbstractColumnSortProcessor extends AbstractSortProcessor {

        /**
         * Position of the category member in dimension keys; fixed at 0, matching the first
         * category field.
         */
        private int _indexOfCategory = 0;
        /**
         * When set, ranking values come from this map, looked up by category member, instead of
         * from cell aggregators.
         */
        private SortableByMeasure _measureSortMap;

        public final void setMeasureSortMap(SortableByMeasure measureSortMap) {
            this._measureSortMap = measureSortMap;
        }

        /**
         * 确定TopN时需要参考的值。
         * <p>
         * 仅当 {@link #_measureSortMap} 生效时（即 sortByMeasure 排序），这个值无效。
         * </p>
         *
         * @param aggregators
         * @return
         */
        abstract protected BigDecimal confirmAccordingValue(Aggregator[] aggregators);

        @Override
        final protected List<AbstractSortProcessor.SortableItem> preSort(Cuboid cuboid, AbstractSortProcessor.ICuboidShell insteadCuboid) {
            List<AbstractSortProcessor.SortableItem> list = new ArrayList<AbstractSortProcessor.SortableItem>();
            Map<Object/* category */, AbstractSortProcessor.SortableItem> map = new HashMap<Object, AbstractSortProcessor.SortableItem>();
            Iterator<CompositeKey> itDimKey = cuboid.createDimensionKeyIterator();
            while (itDimKey.hasNext()) {
                CompositeKey dimKey = itDimKey.next();
                Aggregator[] aggregators = cuboid.getCellAggregators(dimKey);

                Object categoryValue = this.getCategoryValue(dimKey);

                AbstractSortProcessor.SortableItem item = map.get(categoryValue);
                if (item == null) {
                    item = new AbstractSortProcessor.SortableItem();
                    item.setCategoryValue(categoryValue);
                    // Each item carries the processor's direction and the maker's locale for later
                    // comparison.
                    item.setAscendent(this.isAscendent());
                    item.setLocale(AbstractSimilarColumnMaker.this.getI18nContext().getLanManager().getLocale());
                    list.add(item);
                    map.put(categoryValue, item);
                }

                if (this._measureSortMap != null) {
                    // A null according value is stored per cell, since the item's ranking value is
                    // set from the map after grouping.
                    item.addCuboidCell(dimKey, aggregators, null);
                } else {
                    BigDecimal accordingValue = confirmAccordingValue(aggregators);
                    item.addCuboidCell(dimKey, aggregators, accordingValue);
                }
            }

            if (this._measureSortMap != null) {
                for (AbstractSortProcessor.SortableItem item : list) {
                    // 以分类成员构造查找键，从排序度量值中取得排序依据。
                    CompositeKey lookupKey = new CompositeKey();
                    lookupKey.addMember(item.getCategoryValue());
                    String mapKey = SortableByMeasure.buildCuboidMapKey(lookupKey, 0, 0, true);
                    // A null key, or a member absent from the map, leaves the item with a null
                    // ranking value.
                    BigDecimal value = (mapKey != null) ? this._measureSortMap.getSortValue(mapKey) : null;
                    item.setSortAccording(value);
                }
            }

            return list;
        }

        @Override
        protected void collectCategory(Object categoryValue, int idxForSort) throws AnalysisException {
            if (!AbstractSimilarColumnMaker.this._categoryMap.containsKey(categoryValue)) {
                AnalyticalField categoryField = AbstractSimilarColumnMaker.this.getCuboid().getDimensionField(this._indexOfCategory);
                AbstractNormalChartModel.Category category;

                if (categoryValue instanceof AbstractSortProcessor.OthersMember) {
                    category = AbstractSimilarColumnMaker.this.createCategoryForOthers((AbstractSortProcessor.OthersMember) categoryValue, categoryField);
                } else {
                    category = AbstractSimilarColumnMaker.this.createCategory(categoryValue, categoryField);

                    AbstractSimilarColumnMaker.this.makePcdCategoryAsParent(categoryValue, categoryField, category);
                }

                category.setOrderingValue(idxForSort);
                AbstractSimilarColumnMaker.this.cacheCategory(categoryValue, category);
            }
        }

        @Override
        final protected CompositeKey replaceMemberForOthers(CompositeKey dimKey, AbstractSortProcessor.OthersMember others) {
            Object realMember = dimKey.getMember(this._indexOfCategory);
            others.addRealMember(realMember);

            CompositeKey newInstance = new CompositeKey();
            int c = dimKey.getMemberCount();
            for (int i = 0; i < c; i++) {
                if (i == this._indexOfCategory) {
                    newInstance.addMember(others);
                } else {
                    newInstance.addMember(dimKey.getMember(i));
                }
            }

            return newInstance;
        }

        /**
         * Merge the aggregations of measures in aggs into matched cell in insteadCuboid.
         */
        @Override
        protected void mergeMeasureForOthers(Cuboid insteadCuboid, CompositeKey insteadDimKey, Aggregator[] aggs) {
            // Only BigDecimal values are appended into the matching shell aggregators, and other
            // value types are skipped. The loop expects the shell cell to have at least as many
            // aggregators as aggs.
            Aggregator[] insteadAggs = insteadCuboid.getCellAggregators(insteadDimKey);
            for (int j = 0; j < aggs.length; j++) {
                Object value = aggs[j].getValue();
                if (value instanceof BigDecimal) {
                    insteadAggs[j].append(value);
                }
            }
        }

        private Object getCategoryValue(CompositeKey dimKey) {
            return dimKey.getMember(this._indexOfCategory);
        }
    }
    //
    /// \brief A sort processor which will add all other measures to add up.
    ///

    private class AddibleSortProcessor extends AbstractColumnSortProcessor {

        private AddibleSortProcessor() {
            super();
        }

        @Override
        protected final BigDecimal confirmAccordingValue(Aggregator[] aggregators) {
            // add the values of all related aggregators
            BigDecimal accordingValue = null;

            // Ranks categories by the sum of all primary measures in a cell, read with the index
            // offset. Null parts are skipped: values null, 3 and 4 give 7, and if all are null the
            // result is null.
            for (int i = 0; i < AbstractSimilarColumnMaker.this._pAxisMeasureCount; i++) {
                Aggregator aggregator = aggregators[AbstractSimilarColumnMaker.this.getCuboidMeasureIndex(i)];
                BigDecimal partOfAccordingValue = aggregator.getNumberValue();
                if (accordingValue == null) {
                    accordingValue = partOfAccordingValue;
                } else if (partOfAccordingValue != null) {
                    accordingValue = accordingValue.add(partOfAccordingValue);
                }
            }

            return accordingValue;
        }
    }
    //
    /// \brief A sort processor which will use appointed measure to sort.
    ///

    private class AppointedMeasureSortProcessor extends AbstractColumnSortProcessor {

        /**
         * Ranks categories by one measure at a fixed cuboid aggregator index.
         */
        private int _cuboidMeasureIndex;

        public AppointedMeasureSortProcessor(int cuboidMeasureIndex) {
            super();
            this._cuboidMeasureIndex = cuboidMeasureIndex;
        }

        @Override
        protected final BigDecimal confirmAccordingValue(Aggregator[] aggregators) {
            // An out-of-range index, a missing array or a missing aggregator gives a null ranking
            // value instead of an exception.
            if (aggregators == null || this._cuboidMeasureIndex < 0 || this._cuboidMeasureIndex >= aggregators.length) {
                return null;
            }

            Aggregator aggregator = aggregators[this._cuboidMeasureIndex];
            if (aggregator == null) {
                return null;
            }

            return aggregator.getNumberValue();
        }
    }
    //
    /// \brief The execute context for running style scripts.
    ///

    static class ScriptExecuteContext extends AbstractConditionStyleExecuteContext {

        /**
         * A running category and series index act as a cursor; addGuideline and setColor move it
         * while evaluating their conditions, and the CATEGORY, MEASURE and SERIES_INDEX variables
         * read from that position.
         */
        private boolean _isCategoryContinuous;
        private MultiSeriesChartModel _chart;
        private int _runningCategoryIndex;
        private int _runningSeriesIndex;

        public void setChart(MultiSeriesChartModel chart) {
            this._chart = chart;
        }

        public void setCategoryContinuous(boolean isCategoryContinuous) {
            this._isCategoryContinuous = isCategoryContinuous;
        }

        @Override
        public Object getValue(IExpr expr) throws ExecuteException {
            if (expr instanceof VariantExpr) {
                String name = ((VariantExpr) expr).getName();

                if ("CATEGORY".equalsIgnoreCase(name)) {
                    AbstractNormalChartModel.Category category = this._chart.getCategories().get(this._runningCategoryIndex);
                    return this._isCategoryContinuous ? category.getOrderingValue() : category.getLabel();
                }

                if ("MEASURE".equalsIgnoreCase(name)) {
                    // MEASURE reads the node at the cursor and gives zero for an empty node.
                    return getMeasureAtSeries(this._runningSeriesIndex, BigDecimal.ZERO);
                }

                if ("SERIES_INDEX".equalsIgnoreCase(name)) {
                    // The series index is returned as a BigDecimal, for example 2 for the third
                    // series.
                    return BigDecimal.valueOf(this._runningSeriesIndex);
                }
            } else if (expr instanceof AbstractFunctionExpr) {
                AbstractFunctionExpr func = (AbstractFunctionExpr) expr;
                String name = func.getName();

                if ("addGuideline".equalsIgnoreCase(name)) {
                    return addGuideline(func);
                }

                if ("getMeasure".equalsIgnoreCase(name)) {
                    return getMeasure(func);
                }

                if ("setColor".equalsIgnoreCase(name)) {
                    return setColor(func);
                }
            }

            return this.attemptToGetValue(expr);
        }

        /**
         * A series index outside the list gives null, not the substitute. Inside the list, an
         * empty node at the cursor category gives the substitute and a present node gives its
         * origin value.
         */
        private BigDecimal getMeasureAtSeries(int seriesIdx, BigDecimal insteadOfNull) {
            List<AbstractNormalChartModel.Series> seriesList = this._chart.getSeries();
            if (seriesIdx < 0 || seriesIdx >= seriesList.size()) {
                return null;
            }

            AbstractNormalChartModel.Series series = seriesList.get(seriesIdx);
            AbstractNormalChartModel.Node node = (AbstractNormalChartModel.Node) series.getNodes().get(this._runningCategoryIndex);
            return node == null ? insteadOfNull : node.getOrigin();
        }

        /**
         * The first parameter is the series index, truncated by intValue so that 1.7 reads series
         * 1; a null index gives null. The optional second parameter replaces empty nodes and
         * defaults to zero.
         */
        private BigDecimal getMeasure(AbstractFunctionExpr func) throws ExecuteException {
            IExpr[] params = func.getParams();

            IExpr param1 = params[0];
            BigDecimal index = (BigDecimal) param1.execute(this);

            if (index == null) {
                return null;
            }

            int idx = index.intValue();

            IExpr param2 = params.length > 1 ? params[1] : null;
            BigDecimal insteadOfNull = param2 == null ? BigDecimal.ZERO : (BigDecimal) param2.execute(this);

            return getMeasureAtSeries(idx, insteadOfNull);
        }

        /**
         * Tests the condition for each category with the series cursor at 0, adds a guideline at
         * the first category where it holds and returns TRUE, so at most one guideline is added
         * per call. The guideline list is created on the chart if absent.
         */
        private Boolean addGuideline(AbstractFunctionExpr func) throws ExecuteException {
            IExpr conditionExpr = func.getParams()[0];

            int c = this._chart.getCategories().size();
            for (int i = 0; i < c; i++) {
                this._runningCategoryIndex = i;
                this._runningSeriesIndex = 0;
                Boolean condition = (Boolean) conditionExpr.execute(this);
                // A null condition counts as false.
                if (condition != null && condition) {
                    AbstractNormalChartModel.Guideline gl = new AbstractNormalChartModel.Guideline();
                    gl.setCategoryIndex(this._runningCategoryIndex);
                    List<AbstractNormalChartModel.Guideline> gls = this._chart.getGuidelines();
                    if (gls == null) {
                        gls = new ArrayList<AbstractNormalChartModel.Guideline>();
                        this._chart.setGuidelines(gls);
                    }
                    gls.add(gl);

                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;
        }

        /**
         * Visits every category and series pair, evaluating the condition at that cursor and, when
         * it holds, the colour expression at the same cursor, so the colour may depend on the
         * current value. Returns TRUE if any pair matched; empty nodes are skipped.
         */
        private Boolean setColor(AbstractFunctionExpr func) throws ExecuteException {
            IExpr colorValueExpr = func.getParams()[0];
            IExpr conditionExpr = func.getParams()[1];
            Boolean got = Boolean.FALSE;

            List<AbstractNormalChartModel.Category> categoryList = this._chart.getCategories();
            List<AbstractNormalChartModel.Series> seriesList = this._chart.getSeries();
            for (int i = 0; i < categoryList.size(); i++) {
                this._runningCategoryIndex = i;
                for (int j = 0; j < seriesList.size(); j++) {
                    this._runningSeriesIndex = j;
                    Boolean condition = (Boolean) conditionExpr.execute(this);
                    if (condition != null && condition) {
                        got = Boolean.TRUE;
                        String color = (String) colorValueExpr.execute(this);

                        AbstractNormalChartModel.Series series = seriesList.get(j);
                        AbstractNormalChartModel.Node node = (AbstractNormalChartModel.Node) series.getNodes().get(i);
                        if (node != null) {
                            node.setColor(color);
                        }
                    }
                }
            }

            return got;
        }
    }
    //
    /// \brief Makes the information series for the information fields.
    ///

    private class InfoMaker {

        /**
         * Information series are text-only series whose nodes show formatted values of information
         * fields, laid out field by field with one slot per data series.
         */
        private List<AnalyticalField> _infoFields;
        private List<Integer> _infoIdxsAtMeasure;
        private int _dataSeriesCount;

        /**
         * Keeps only the information fields that also appear among the cuboid's measures; if none
         * remain, the maker stays inactive. It then adds one info series per kept field and data
         * series, so 2 fields and 3 data series give 6 info series, the first 3 for field 0.
         */
        public InfoMaker(MultiSeriesChartModel chart) {
            FieldSet infoFieldSet = AbstractSimilarColumnMaker.this.getInfomationFieldSet();
            if (infoFieldSet == null || infoFieldSet.getFieldCount() == 0) {
                _infoFields = null;
                return;
            }

            int infoFieldCount = infoFieldSet.getFieldCount();
            _infoFields = new ArrayList<AnalyticalField>(infoFieldCount);
            _infoIdxsAtMeasure = new ArrayList<Integer>(infoFieldCount);

            List<String> fieldNames = new ArrayList<String>(infoFieldCount);

            for (int i = 0; i < infoFieldCount; i++) {
                AnalyticalField infoField = infoFieldSet.getField(i);

                int idxAtMeasure = this.searchInfoIndexAtMeasure(infoField);
                if (idxAtMeasure >= 0) {
                    _infoFields.add(infoField);
                    _infoIdxsAtMeasure.add(idxAtMeasure);
                    fieldNames.add(AbstractSimilarColumnMaker.this.getMeasureTitle(infoField));
                }
            }

            if (_infoFields.isEmpty()) {
                _infoFields = null;
                return;
            }

            chart.setInfoFieldNames(fieldNames);

            // Without series fields there is one info series per field, even when several measure
            // series exist.
            this._dataSeriesCount = AbstractSimilarColumnMaker.this._seriesDimCount > 0 ? chart.getSeries().size() : 1;

            for (int f = 0; f < _infoFields.size(); f++) {
                for (int s = 0; s < this._dataSeriesCount; s++) {
                    chart.addInfoSeries(AbstractSimilarColumnMaker.this.getMeasureTitle(_infoFields.get(f)));
                }
            }
        }

        public boolean hasInfoFields() {
            return _infoFields != null;
        }

        /**
         * Fills one text node per cell and kept field. The category index comes from the sorted
         * category list, and the series index from the current series order, mapped back through
         * the reverse series map.
         */
        public void scan(MultiSeriesChartModel chart) {
            if (!this.hasInfoFields()) {
                return;
            }

            int categoryCount = chart.getCategories().size();
            Map<Object, Integer> seriesIndexMap = null;
            if (AbstractSimilarColumnMaker.this._seriesDimCount > 0) {
                seriesIndexMap = new HashMap<Object, Integer>();
                List<AbstractNormalChartModel.Series> seriesList = chart.getSeries();
                // Built from the chart's current order, so info series follow the data series
                // after sorting.
                for (int i = 0; i < seriesList.size(); i++) {
                    Object member = AbstractSimilarColumnMaker.this._seriesMemberMap.get(seriesList.get(i));
                    if (member != null) {
                        seriesIndexMap.put(member, i);
                    }
                }
            }

            List<AbstractNormalChartModel.Series> infoSeriesList = chart.getInfoSeries();
            for (AbstractNormalChartModel.Series s : infoSeriesList) {
                //填充节点，以后不需要再判断null
                s.getCategoryFitnessNodeList(categoryCount);
            }
            Map<Object, Integer> categoryIndexMap = new HashMap<Object, Integer>();
            Cuboid cuboid = getMyCuboid();
            Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
            while (itKeys.hasNext()) {
                CompositeKey dimKey = itKeys.next();

                int categoryIdx = 0;

                if (AbstractSimilarColumnMaker.this._cAxisDimCount > 0) {
                    Object member = dimKey.getMember(0);

                    if (categoryIndexMap.containsKey(member)) {
                        categoryIdx = categoryIndexMap.get(member);
                    } else {
                        AbstractNormalChartModel.Category category = AbstractSimilarColumnMaker.this._categoryMap.get(member);
                        categoryIdx = chart.getCategories().indexOf(category); //无可避免的索引查找
                        categoryIndexMap.put(member, categoryIdx);
                    }
                }

                int seriesIdx = 0;
                if (AbstractSimilarColumnMaker.this._seriesDimCount > 0) {
                    Object member = dimKey.getMember(AbstractSimilarColumnMaker.this._activeSeriesDimIdxInCuboid);
                    Integer idx = seriesIndexMap.get(member);
                    // Cells whose member has no data series are skipped.
                    if (idx == null) {
                        continue;
                    }
                    seriesIdx = idx;
                }

                Aggregator[] aggs = cuboid.getCellAggregators(dimKey);

                for (int f = 0; f < _infoFields.size(); f++) {
                    // Field-major layout: with 3 data series, field 1 at series 2 is info series
                    // 1*3+2 = 5.
                    int infoSeriesIdx = f * this._dataSeriesCount + seriesIdx;
                    // The measure position is the field's index in the cuboid measure list, with
                    // no primary-axis offset.
                    int measureIdx = _infoIdxsAtMeasure.get(f);
                    AnalyticalField field = _infoFields.get(f);

                    Aggregator agg = aggs[measureIdx];
                    String label;
                    // Property aggregators show their value when they hold exactly one value and
                    // an asterisk otherwise; other aggregators show their formatted number.
                    if (agg instanceof Aggregator.Properties) {
                        Aggregator.Properties<Object> p = (Aggregator.Properties) agg;
                        if (p.getValueCount() == 1) {
                            label = AbstractSimilarColumnMaker.this.formatValue(p.getSingleValue(), field);
                        } else {
                            label = "*";
                        }
                    } else {
                        label = AbstractSimilarColumnMaker.this.formatNumber(agg.getNumberValue(), field);
                    }

                    AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
                    // The node value is blank, and only the text label carries the information.
                    node.setValue("");
                    node.setText(label);

                    infoSeriesList.get(infoSeriesIdx).getNodes().set(categoryIdx, node);
                }
            }
        }

        /**
         * Returns the first measure position where isSame matches, or -1 if the field is not a
         * cuboid measure.
         */
        private int searchInfoIndexAtMeasure(AnalyticalField targetField) {
            List<AnalyticalField> fields = AbstractSimilarColumnMaker.this.getCuboid().getMeasureFields();
            for (int i = 0; i < fields.size(); i++) {
                if (targetField.isSame(fields.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }
}
