/*
 * Builds one multi-series line chart per row/column cell of a cuboid, each series being a measure
 * and each node a category value. beforeFlatCuboid creates the splitter and picks the category
 * field. prepareIteratorForFlatCuboid then standardizes the cuboid, collecting category values and
 * one value range across all measures, and estimates per-cell memory. flatCubeCell maps each outer
 * key to one group item, and createCell fills a chart from the inner cuboid the splitter kept for
 * that key. afterFlatCuboid and makeRedundance finish the shared chart with axis range and legend.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>折线图的数据铺平构建器，继承自<code>AbstractFlatBuilderForLineSimilar</code>。</p>
 */
public class FlatBuilderForLine extends AbstractFlatBuilderForLineSimilar {

    /**
     * Created anew in beforeFlatCuboid; holds the standardized cube per sub-cuboid tag, which
     * createCell reads back.
     */
    private CuboidSpliter _cuboidSpliter;
    /**
     * Joined with every measure value of every cell, so all charts share one axis range, applied
     * in makeRedundance.
     */
    private Scope _unifiedAxisScope = new Scope();  //用于统一的坐标轴的数据范围。
    private int _estimatedHeapSizePerCell;          //每个Cell所需要的大概的堆空间的尺寸。

    @Override
    protected AbstractMarkParser createMarkParser() {
        return new MarkParserForLine();
    }

    @Override
    protected void beforeFlatCuboid() {
        _cuboidSpliter = createCuboidSpliter();
        ModelAssistantStructure mas = getModelAssistantStructure();
        // Only the first cell dimension field acts as category; with none, the category field is
        // null and category values may be null.
        int m = mas.getCellDimensionFieldCount();
        setCategoryField(// 如果没有则为null.
                m > 0 ? mas.getCellDimensionFields().get(0) : null);
    }

    @Override
    protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid,
            SubCuboidKey subCuboidTag) throws EnvCeilingException {
        // Standardizing must come before the heap estimate, because getCategorySize counts the
        // categories that forDimension collects during this pass.
        _cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag, new CuboidSpliter.AbstractDoMoreHandler() {
            @Override
            public void forDimension(CompositeKey dimKeyInCell) {
                Object categoryValue = FlatBuilderForLine.this.getCategoryValue(dimKeyInCell); // category可能为null哦。
                FlatBuilderForLine.this.collectCategory(categoryValue);
            }

            @Override
            public void forMeasure(int measureIndex, Aggregator aggregator) {
                BigDecimal measureValue = aggregator.getNumberValue();
                FlatBuilderForLine.this._unifiedAxisScope.join(measureValue);
            }
        });
        int displayMeasureCount = getModelAssistantStructure().getMeasureFieldCountForCell();
        // Example: with 2 measures and 3 categories the estimate is chart cell + multi-series
        // overhead + 2 series overheads + 3 × (category + node overhead); multiplication binds
        // before addition. It is recomputed for each cuboid, so the last value wins.
        _estimatedHeapSizePerCell = ChartCell.HEAPZISE_OVERHEAD
                + MultiSeriesChartModel.HEAPZISE_OVERHEAD + AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD
                * displayMeasureCount + (AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD
                + AbstractNormalChartModel.Node.HEAPZISE_OVERHEAD)
                * getCategorySize();
        // Keys are the outer row/column parts; each maps to the inner cuboid holding that cell's
        // categories.
        return _cuboidSpliter.getStandardizedCube(subCuboidTag).keySet().iterator();
    }

    @Override
    protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw,
            CompositeKey dimKey) {
        //总是代表着一个有效的标记（折线图总是画的），即图形映射目标。
        GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, 0);
        // Each key yields exactly one group item with measure index 0 and table position -1, since
        // the whole chart occupies one cell rather than one cell per measure.
        mapping(dimKey, groupItem, -1);
    }

    @Override
    protected void afterFlatCuboid() {
        makeSureDateContinuous(); //保证日期连续。
        makeCommonChart();
    }

    @Override
    protected int getCellHeapSize() {
        return _estimatedHeapSizePerCell;
    }

    @Override
    protected ICell createCell(GroupItem item) { //chart总是在确定下面要绘制哪个Cell时才进行计算。
        MultiSeriesChartModel chart = new MultiSeriesChartModel();
        int categoryCount = getCategorySize();
        //预创建序列（Series）待用.
        int displayMeasureCount = getModelAssistantStructure().getMeasureFieldCountForCell();
        // Each series gets categoryCount null nodes first so that set(categoryIndex, node) below
        // works for any category; categories absent from this cell stay null.
        for (int i = 0; i < displayMeasureCount; i++) {
            String name = getMeasureTitle(i);
            AbstractNormalChartModel.Series series = chart.addSeries(name);
            for (int j = 0; j < categoryCount; j++) {
                series.getNodes().add(j, null);
            }
        }
        Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter.getStandardizedCube(item
                .getSubCuboidTag());
        CompositeKey dimKey = item.getDimensionKey();
        Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey); //ChartCell总是只关注维度部分。
        Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey dimKeyInCell = it.next(); // 对应着category
            Object categoryValue = getCategoryValue(dimKeyInCell);
            // Position comes from getCategoryIndex over the categories collected while
            // standardizing, so nodes line up with the same categories in every cell.
            int categoryIndex = getCategoryIndex(categoryValue);
            Aggregator[] aggregators = cuboidInCell.getCellAggregators(dimKeyInCell);
            for (int i = 0; i < displayMeasureCount; i++) {
                Aggregator aggregator = aggregators[i];
                BigDecimal measureValue = aggregator.getNumberValue();
                AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
                // A null aggregate gives an empty value string, while the text is still produced
                // by formatNumber.
                node.setValue(measureValue == null ? "" : measureValue.toString());
                node.setText(formatNumber(measureValue, getModelAssistantStructure()
                        .getMeasureField(i)));
                AbstractNormalChartModel.Series series = chart.getSeries(i);
                series.getNodes().set(categoryIndex, node);
            }
        }
        cutTooLargeChart(chart);
        ChartCell cell = new ChartCell();
        cell.setChart(chart);
        return cell;
    }

    @Override
    protected void makeRedundance() {
        MultiSeriesChartModel commonChart = getCommonChart();
        // Min and max of the unified scope become the axis range shared by all charts.
        commonChart.addValueScope(_unifiedAxisScope.getMin().toString(), _unifiedAxisScope.getMax()
                .toString());
        //生成图例。
        int seriesCount = getModelAssistantStructure().getMeasureFieldCountForAxis();
        // A legend of one colored, ordered series per axis measure is built only for more than one
        // measure; three measures give series ordered 0, 1 and 2.
        if (seriesCount > 1) {
            for (int i = 0; i < seriesCount; i++) {
                String name = getMeasureTitle(i);
                AbstractNormalChartModel.Series series = commonChart.addSeries(name);
                series.setOrderingValue(i);
                series.setColor(makeDiscreteColorValue(series, name, null)); // null表示整个统一的图表
                                                                             // 中没有不同的几个同时显示的
                                                                             // chart（认为仅有一个）。
            }
        }
        else {
            // With zero or one measure a single unnamed series is added; its format and default
            // color are set only when one measure exists.
            AbstractNormalChartModel.Series series = commonChart.addSeries(null); //保证只生成默认Color
            if (seriesCount > 0) {
                series.setFormatString(getModelAssistantStructure().getMeasureField(0)
                        .getUsableNumberFormat());
                series.setColor(getDefaultColorValue());
            }
        }
        ChartCell cell = new ChartCell();
        cell.setChart(commonChart);
        getTableView().setCommonCell(cell);
    }

    @Override
    protected AnalyticalField getColorField() {
        // Line charts here take no color field, so null is returned.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>折线图的mark有着少量的特殊逻辑，故给{@code FlatBuilderForLine}设计了单的{@code AbstractMarkParser}衍生类。</p>
     */
    private static class MarkParserForLine extends AbstractMarkParser {

        @Override
        protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields,
                boolean[] whichMeasureToDraw) { //总是绘制所有的度量。
            // Every measure is marked drawn, in line with createCell, which builds a series for
            // each cell measure.
            for (int i = 0; i < whichMeasureToDraw.length; i++) {
                whichMeasureToDraw[i] = true;
            }
        }
    }
}
