/*
 * Flattens a cuboid into a multi-series scatter chart in which each dimension key becomes one XY
 * point. On a non-empty cuboid makeChart runs four steps in a fixed order. parseDesignModel
 * records which of the category, series, X, Y and Z field sets are filled and builds refline
 * calculators. scanDimension creates one category and one series per distinct member and sorts
 * them. scanMeasure walks the keys again to place each point at its category's sorted position and
 * to feed the reflines, and outputReflines then appends the collected lines.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.DiscreteColorConfirmer;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.refline.AbstractReflineCalculator;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.chart.Scatter;
import com.dornemex.abi.core.model.analysis.square.chart.property.ScatterChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**散点图数据压平器
 */
class MakerForScatter extends AbstractSquareViewMaker {

    /**
     * The cast holds only while the design model's chart model is a Scatter; every axis field set
     * is read through this method.
     */
    private Scatter getDesignChartModel() {
        return (Scatter) getModel().getChartModel();
    }

    private ScatterChartProperty getDesignChartProperty() {
        return (ScatterChartProperty) getModel().getChartModel().getChartProperty();
    }

    @Override
    protected Palette.PaletteType getPaletteType() {
        return Palette.PaletteType.CONTRASTING_AREA;
    }

    @Override
    protected float getPaletteTranslucenceAlpha() {
        // Points are opaque (alpha 1) when no Z field is set and 0.7 when a Z measure is present;
        // scanDimension also applies this alpha to the default color of a series when there is no
        // series field.
        if (getDesignChartModel().getZAxisFieldSet().getFieldCount() == 0) {
            return 1f;
        } else {
            return 0.7f;
        }
    }

    @Override
    protected int getCategoryMemberLimitedCount() {
        // Returns a fixed cap of 10000 category members for this chart type.
        return 10000;
    }

    /**
     * The result under construction, created afresh on each makeChart call and filled by the scan
     * steps.
     */
    private MultiSeriesChartModel _chart;
    /**
     * These flags are set by parseDesignModel from the field counts; they decide where members sit
     * in each CompositeKey and where aggregators sit in each cell.
     */
    private boolean _hasCategoryField;
    private boolean _hasSeriesField;
    private boolean _hasXAxisField; 
    private boolean _hasYAxisField; 
    private boolean _hasZAxisField;
    /**
     * Maps a category member to its position in the sorted category list; it is filled only when a
     * category field exists, and scanMeasure reads it to pick the node slot.
     */
    private Map<Object,Integer> _categoryIndexMap;
    /**
     * Maps a member to its Category and back; with no category field the member is always null, so
     * every point shares one unlabeled category.
     */
    private Map<Object, AbstractNormalChartModel.Category> _categoryMap;
    private Map<AbstractNormalChartModel.Category, Object> _categoryMemberMap;
    /**
     * The same pairing for series; with no series field every key maps to the null member and so
     * to one default-colored series.
     */
    private Map<Object, AbstractNormalChartModel.Series> _seriesMap;
    private Map<AbstractNormalChartModel.Series, Object> _seriesMemberMap;
    
    /**
     * These lists stay null when the axis has no field or no reflines are configured; dealReflines
     * and outputReflines skip a null list.
     */
    private List<AbstractReflineCalculator> _xReflineCalculators;
    private List<AbstractReflineCalculator> _yReflineCalculators;

    MakerForScatter() {
        _categoryIndexMap = new HashMap<>();
        _categoryMap = new HashMap<>();
        _categoryMemberMap = new HashMap<>();
        _seriesMap = new HashMap<>();
        _seriesMemberMap = new HashMap<>();
    }

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        // With no cells the chart is returned with no categories, series or value scopes.
        _chart = new MultiSeriesChartModel();
        if (getCuboid().getCellCount() > 0) {
            // The order matters: scanMeasure needs the maps and sorted index from scanDimension,
            // and outputReflines needs the values scanMeasure collected.
            parseDesignModel();
            scanDimension();
            scanMeasure();
            outputReflines();
        }
        return _chart;
    }
    
    @Override
    protected AbstractChartModel makeEmptyChart() {
        // The empty variant is a single-series model, unlike the multi-series model that makeChart
        // builds.
        return new SingleSeriesChartModel();
    }

    private void parseDesignModel() {
        _hasCategoryField = getDesignChartModel().getCategoryFieldSet().getFieldCount() > 0;
        _hasSeriesField = getDesignChartModel().getSeriesFieldSet().getFieldCount() > 0;
        _hasXAxisField = getDesignChartModel().getXAxisFieldSet().getFieldCount() > 0;
        _hasYAxisField = getDesignChartModel().getYAxisFieldSet().getFieldCount() > 0;
        _hasZAxisField = getDesignChartModel().getZAxisFieldSet().getFieldCount() > 0;
        
        if (_hasXAxisField) {
            List<Refline> reflines = getDesignChartProperty().getXReflines();
            if (reflines != null) {
                // Each Refline gets its own calculator bound to the first X field, the measure
                // whose values scanMeasure later feeds it.
                AnalyticalField measureField = getDesignChartModel().getXAxisFieldSet().getField(0);
                for (Refline refline : reflines) {
                    AbstractReflineCalculator calculator = AbstractReflineCalculator.create(refline);
                    calculator.setMeasureField(measureField);
                    if (_xReflineCalculators == null) {
                        _xReflineCalculators = new ArrayList<AbstractReflineCalculator>();
                    }
                    _xReflineCalculators.add(calculator);
                }
            }
        }
        if (_hasYAxisField) {
            List<Refline> reflines = getDesignChartProperty().getYReflines();
            if (reflines != null) {
                AnalyticalField measureField = getDesignChartModel().getYAxisFieldSet().getField(0);
                for (Refline refline : reflines) {
                    AbstractReflineCalculator calculator = AbstractReflineCalculator.create(refline);
                    calculator.setMeasureField(measureField);
                    if (_yReflineCalculators == null) {
                        _yReflineCalculators = new ArrayList<AbstractReflineCalculator>();
                    }
                    _yReflineCalculators.add(calculator);
                }
            }
        }
    }
    
    private void scanDimension() {
        AnalyticalField categoryField = _hasCategoryField ? getDesignChartModel().getCategoryFieldSet().getField(0) : null;
        AnalyticalField seriesField = _hasSeriesField ? getDesignChartModel().getSeriesFieldSet().getField(0) : null;
        Iterator<CompositeKey> itKeys = getCuboid().createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();
            // CompositeKey layout: the category member is at index 0 when present, and the series
            // member follows it at index 1, or sits at 0 when there is no category field.
            Object categoryMember = _hasCategoryField ? dimKey.getMember(0) : null;
            Object seriesMember = _hasSeriesField ? (_hasCategoryField ? dimKey.getMember(1) : dimKey.getMember(0)) : null;
            // A category is created once per distinct member, in key order; later keys with the
            // same member reuse the entry.
            if (!_categoryMap.containsKey(categoryMember)) {
                AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
                if (_hasCategoryField) {
                    String text = formatValue(categoryMember, categoryField);
                    String value = encodeCategoryValue(categoryMember, text);
                    category.setLabel(text);
                    category.setValue(value);  
                }
                _chart.addCategory(category);
                _categoryMap.put(categoryMember, category);
                _categoryMemberMap.put(category, categoryMember);
            }
            if (!_seriesMap.containsKey(seriesMember)) {
                // Without a series field, one series keyed by null gets the default color with the
                // palette alpha; with a series field, colors are set below after sorting.
                AbstractNormalChartModel.Series series = _chart.addSeries("");
                if (_hasSeriesField) {
                    String text = formatValue(seriesMember, seriesField);
                    String value = encodeCategoryValue(seriesMember, text);
                    series.setSeriesFieldValueText(value, text);
                    series.setOrderingValue(seriesMember);
                } else {
                    String color = getDefaultColor();
                    color = DiscreteColorConfirmer.createColorWithAlpha(color, getPaletteTranslucenceAlpha());
                    series.setColor(color);
                }
                _seriesMap.put(seriesMember, series);
                _seriesMemberMap.put(series, seriesMember);
            }
        }        
        // The index must be rebuilt after sorting, because scanMeasure places nodes by their final
        // category position.
        if (_hasCategoryField) {
            sortCategoriesBySortConfig(categoryField);
            rebuildCategoryIndex();
        }
        if (_hasCategoryField) {
            _chart.setCategoryTitle(categoryField.getTitle(getI18nContext()));
        }
        if (_hasSeriesField) {
            _chart.setSeriesFieldTitle(seriesField.getTitle(getI18nContext()));
            sortSeriesBySortConfig(seriesField);
            for (AbstractNormalChartModel.Series series : _chart.getSeries()) {
                // Colors are assigned in the sorted series order.
                series.setColor(makeDiscreteColorValue(series, series.getSeriesFieldText(), seriesField, false));
            }
        }
    }

    /**有显式排序时按排序配置比较分类成员；否则按当前区域设置排序。*/
    private void sortCategoriesBySortConfig(AnalyticalField categoryField) {
        // For an explicit sort, members are compared through MemberSortComparisonService with a
        // measure sort built on dimension 0, the category's key index.
        if (categoryField != null && PieDimensionSortGate.hasExplicitDimensionSort(categoryField)) {
            SortableByMeasure measureSort = buildSingleDimensionMeasureSort(categoryField, 0);
            CategoryAxisMemberCompareContext ctx = new CategoryAxisMemberCompareContext(
                    getI18nContext().getLanManager().getLocale(),
                    1,
                    this::formatValue,
                    dimIdx -> measureSort);
            _chart.getCategories().sort((c1, c2) -> {
                Object m1 = _categoryMemberMap.get(c1);
                Object m2 = _categoryMemberMap.get(c2);
                return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        ctx, 0, 1, true, categoryField, m1, m2, null, null, null);
            });
            return;
        }
        _chart.sortCategories(getI18nContext().getLanManager().getLocale());
    }

    /**分类排序后重建 {@link #_categoryIndexMap}（成员 → 顺序下标）。*/
    private void rebuildCategoryIndex() {
        // Clearing first keeps the map in step with the current order. For example, categories
        // sorted to [B, A] give B→0 and A→1.
        _categoryIndexMap.clear();
        for (int i = 0; i < _chart.getCategories().size(); i++) {
            AbstractNormalChartModel.Category c = _chart.getCategories().get(i);
            Object member = _categoryMemberMap.get(c);
            _categoryIndexMap.put(member, i);
        }
    }

    private void sortSeriesBySortConfig(AnalyticalField seriesField) {
        // Categories use the same approach, but here the measure sort is built on the series
        // member's key index.
        if (seriesField != null && PieDimensionSortGate.hasExplicitDimensionSort(seriesField)) {
            // 系列成员在 CompositeKey 中的下标取决于是否存在分类维度
            int dimIdx = _hasCategoryField ? 1 : 0;
            final SortableByMeasure measureSort = buildSingleDimensionMeasureSort(seriesField, dimIdx);
            CategoryAxisMemberCompareContext ctx = new CategoryAxisMemberCompareContext(
                    getI18nContext().getLanManager().getLocale(),
                    1,
                    this::formatValue,
                    d -> measureSort);
            _chart.getSeries().sort((s1, s2) -> {
                Object m1 = _seriesMemberMap.get(s1);
                Object m2 = _seriesMemberMap.get(s2);
                return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                        ctx, 0, 1, true, seriesField, m1, m2, null, null, null);
            });
            return;
        }
        // Otherwise the series are sorted by the current locale.
        _chart.sortSeries(getI18nContext().getLanManager().getLocale());
    }
    
    private void scanMeasure() {
        // With no category field this is 1, and every point goes to slot 0.
        int categoryCount = _chart.getCategories().size();
        Cuboid cuboid = getCuboid();
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();
            Object seriesMember = _hasSeriesField ? (_hasCategoryField ? dimKey.getMember(1) : dimKey.getMember(0)) : null;
            int categoryIdx = 0;
            if (_hasCategoryField) {
                Object categoryMember = dimKey.getMember(0);
                // This lookup finds every member because scanDimension walked the same keys and
                // rebuildCategoryIndex covered each category it created.
                categoryIdx = _categoryIndexMap.get(categoryMember).intValue();
            }
            AbstractNormalChartModel.Series series = _seriesMap.get(seriesMember);
            // Each key yields one XYNode, stored at its category's slot in its series' node list.
            List<AbstractNormalChartModel.INode> nodes = series.getCategoryFitnessNodeList(categoryCount);
            AbstractNormalChartModel.XYNode node = new AbstractNormalChartModel.XYNode();
            nodes.set(categoryIdx, node);
            
            // Aggregators come in X, Y, Z order, but only for fields that exist, so measureIdx
            // advances only past present ones. For example, with Y and Z but no X, Y reads aggs[0]
            // and Z reads aggs[1].
            int measureIdx = 0;
            Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
            if (_hasXAxisField) {
                Aggregator agg = aggs[measureIdx++];
                BigDecimal xValue = agg.getNumberValue();
                // A null X aggregate becomes an empty string but is still passed to the reflines;
                // when there is no X field, the point is plotted at "0".
                node.setXAxisValue(xValue == null ? "" : xValue.toString());
                dealReflines(_xReflineCalculators, xValue);
            } else {
                node.setXAxisValue("0");
            }
            if (_hasYAxisField) {
                Aggregator agg = aggs[measureIdx++];
                BigDecimal yValue = agg.getNumberValue();
                node.setYAxisValue(yValue == null ? "" : yValue.toString());
                dealReflines(_yReflineCalculators, yValue);
            } else {
                node.setYAxisValue("0");
            }
            if (_hasZAxisField) {
                Aggregator agg = aggs[measureIdx];
                BigDecimal zValue = agg.getNumberValue();
                // Unlike X and Y, a null Z value stays null rather than becoming an empty string.
                node.setZAxisValue(zValue == null ? null : zValue.toString());
            }
        }
        // The X and Y scopes are always added, first and second, even without their fields; a Z
        // scope is added third only when a Z field exists.
        AbstractNormalChartModel.AxisValueScope chartScopeX = _chart.addValueScope(null, null);
        AbstractNormalChartModel.AxisValueScope chartScopeY = _chart.addValueScope(null, null);
        if (_hasXAxisField) {
            AnalyticalField field = getDesignChartModel().getXAxisFieldSet().getField(0);
            chartScopeX.setTitle(getMeasureTitle(field));
            chartScopeX.setFormatString(field.getUsableNumberFormat());
        }
        if (_hasYAxisField) {
            AnalyticalField field = getDesignChartModel().getYAxisFieldSet().getField(0);
            chartScopeY.setTitle(getMeasureTitle(field));
            chartScopeY.setFormatString(field.getUsableNumberFormat());
        }
        if (_hasZAxisField) {
            AbstractNormalChartModel.AxisValueScope chartScopeZ = _chart.addValueScope(null, null);
            AnalyticalField field = getDesignChartModel().getZAxisFieldSet().getField(0);
            chartScopeZ.setTitle(getMeasureTitle(field));
            chartScopeZ.setFormatString(field.getUsableNumberFormat());
        }
    }    
    
    private void dealReflines(List<AbstractReflineCalculator> reflineCalculators, BigDecimal measureValue) {
        // Feeds one point's value to each calculator; a null list means that axis has no reflines.
        if (reflineCalculators != null) {
            for (AbstractReflineCalculator calculator : reflineCalculators) {
                calculator.collect(measureValue);
            }
        }
    }
    
    private void outputReflines() {
        if (_xReflineCalculators != null) {
            // Each axis gets its own list of paintable lines, with X first.
            List<AbstractNormalChartModel.PaintableLine> pls = _chart.createOneAxisPaintableLines();
            for (AbstractReflineCalculator calculator : _xReflineCalculators) {
                pls.add(calculator.getResult(getI18nContext()));
            }
        }
        if (_yReflineCalculators != null) {
            // With Y reflines but no X ones, an empty list is created first so that the Y lines
            // always land in the second list.
            if (_xReflineCalculators == null) {
                _chart.createOneAxisPaintableLines();
            }
            List<AbstractNormalChartModel.PaintableLine> pls = _chart.createOneAxisPaintableLines();
            for (AbstractReflineCalculator calculator : _yReflineCalculators) {
                pls.add(calculator.getResult(getI18nContext()));
            }
        }
    }
}
