/*
 * Builds a GIS point chart model from a cuboid whose dimension keys carry longitude and latitude
 * as members 0 and 1. makeChart produces a real chart only when the coordinate set has at least
 * two fields and the cuboid has cells; otherwise it returns a blank chart with one category.
 * createChart walks the dimension keys once. For each point it adds a category and an XY node on a
 * single coordinate series, and labels, sizes and colors the point from measures located by
 * getIndexAtMeasure. InfoMaker is built before the walk, decides which extra series exist, and
 * then appends one text node to each series per point.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.MapGis;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapGisChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MakerForMapGis extends AbstractSquareViewMaker {
    /**
     * 创建一个display视图。
     */
    MakerForMapGis() {
        super();
    }

    /*=====================================
     * 【入口方法】
     *==================================*/

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        AbstractChartModel chart;
        // At least two coordinate fields are required, and the second check already implies the
        // first.
        boolean hasLongitude = getChartModel().getCoordinateSet().getFieldCount() > 0;
        boolean hasLatitudeField = getChartModel().getCoordinateSet().getFieldCount() > 1;
        if (hasLongitude && hasLatitudeField && this.getCuboid().getCellCount() > 0) {
            chart = createChart();
        } else {
            chart = createBlankChart();
        }

        return chart;
    }

    /**
     * 创建空的统计图
     */
    protected AbstractChartModel makeEmptyChart() {
        return createBlankChart();
    }

    /**
     * Upper bound on points used by the key walk in createChart.
     */
    protected int getCategoryMemberLimitedCount() {
        return 512;
    }

    @Override
    protected int getSeriesMemberLimitedCount() {
        return 10;
    }

    @Override
    protected Palette.PaletteType getPaletteType() {
        return Palette.PaletteType.CONTRASTING_AREA;
    }

    @Override
    protected float getPaletteTranslucenceAlpha() {
        // Bubble usage returns an alpha of 0.7; every other usage returns a fully opaque 1.0.
        if (((MapGisChartProperty) getChartModel().getChartProperty()).getUsage() == MapGisChartProperty.Usage.BUBBLE) {
            return 0.7F;
        }

        return 1.0F;
    }

    /*=====================================
     * 准备辅助方法
     *====================================*/

    private MapGis getChartModel() {
        return (MapGis) getModel().getChartModel();
    }

    /*=====================================
     * 【数据扫描方法】
     *====================================*/

    private SingleSeriesChartModel createBlankChart() {
        SingleSeriesChartModel chart = new SingleSeriesChartModel();
        // One empty category with a null node, so a blank chart still has one entry.
        chart.addData(new AbstractNormalChartModel.Category(), null);

        return chart;
    }

    private MultiSeriesChartModel createChart() {
        MultiSeriesChartModel chart = new MultiSeriesChartModel();
        // Every point goes onto this one series, so its node i pairs with category i.
        AbstractNormalChartModel.Series coordinateSeries = chart.addSeries("coordinate");
        AnalyticalField captionField = getTheField(getChartModel().getCaptionSet());
        AnalyticalField colorField = getTheField(getChartModel().getColorSet());
        // Each index is -1 when its field set is empty or its field is not among the cuboid's
        // measures, and that switches the matching feature off below.
        int captionIdxAtMeasure = getIndexAtMeasure(captionField);
        int colorIdxAtMeasure = getIndexAtMeasure(colorField);
        int sizeIdxAtMeasure = getIndexAtMeasure(getTheField(getChartModel().getSizeSet()));
        // Stays null until a point carries a size, so no value scope is added when sizes are not
        // used.
        Scope sizeScope = null;

        // Built here so that its series come after the coordinate series.
        InfoMaker infoMaker = new InfoMaker(chart);

        int count = 0;
        Cuboid cuboid = getCuboid();
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        // The limit is checked before count is incremented: with 512, points are still added while
        // count is anywhere from 0 to 512, so at most 513 points are kept.
        while (itKeys.hasNext() && count <= getCategoryMemberLimitedCount()) {
            CompositeKey dimKey = itKeys.next();
            Object longitude = dimKey.getMember(0);
            Object latitude = dimKey.getMember(1);
            // A point missing either coordinate gets no category, node or information, and does
            // not count toward the limit.
            if (longitude == null || latitude == null) {
                continue;
            }

            count++;
            AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
            chart.addCategory(category);

            AbstractNormalChartModel.XYNode coordinateNode = new AbstractNormalChartModel.XYNode();
            // Coordinates are stored as text through toString.
            coordinateNode.setXAxisValue(longitude.toString());
            coordinateNode.setYAxisValue(latitude.toString());
            coordinateSeries.getNodes().add(coordinateNode);

            Aggregator[] aggs = cuboid.getCellAggregators(dimKey);

            if (captionIdxAtMeasure >= 0) {
                // The caption comes from a property aggregator: one distinct value is formatted,
                // and several values become an asterisk.
                category.setLabel(makePropertyLabel(aggs[captionIdxAtMeasure], captionField));
            }
            if (sizeIdxAtMeasure >= 0) {
                Aggregator agg = aggs[sizeIdxAtMeasure];
                BigDecimal value = agg.getNumberValue();
                // The size goes into the Z value; a null size leaves Z null.
                coordinateNode.setZAxisValue(value == null ? null : value.toString());

                if (sizeScope == null) {
                    sizeScope = new Scope();
                }
                sizeScope.join(value);
            }
            if (colorIdxAtMeasure >= 0) {
                String value = makePropertyLabel(aggs[colorIdxAtMeasure], colorField);
                // The color label also becomes the category's ordering value and is the key passed
                // to makeDiscreteColorValue for this category.
                category.setOrderingValue(value);

                // 系列色分配
                String color = makeDiscreteColorValue(category, value, colorField, true);
                category.setColor(color);
            }

            // 辅助信息
            infoMaker.each(aggs);
        }

        // Without a color field, the whole coordinate series gets one discrete color keyed by its
        // name.
        if (colorIdxAtMeasure < 0) {
            coordinateSeries.setColor(makeDiscreteColorValue(coordinateSeries, coordinateSeries.getName(), null, true));
        }
        if (sizeScope != null) {
            // Publishes the smallest and largest sizes seen, as text.
            chart.addValueScope(sizeScope.getMin().toString(), sizeScope.getMax().toString());
        }

        return chart;
    }

    /**
     * 搜索字段在“指标集”中的序号。
     *
     * @param targetField AnalyticalField
     * @return int 序号从0开始。-1表示未找到。
     */
    private int searchIndexAtMeasure(AnalyticalField targetField) {
        Cuboid cuboid = getCuboid();
        List<AnalyticalField> fields = cuboid.getMeasureFields();
        for (int i = 0; i < fields.size(); i++) {
            if (targetField.isSame(fields.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 准备辅助方法
     *
     * @param fieldSet FieldSet
     * @return AnalyticalField
     */
    private AnalyticalField getTheField(FieldSet fieldSet) {
        // First field of the set, or null when the set is empty.
        return fieldSet.getFieldCount() > 0 ? fieldSet.getField(0) : null;
    }

    /**
     * 准备辅助方法
     *
     * @return int
     */
    private int getIndexAtMeasure(AnalyticalField field) {
        // A null field maps straight to -1 without a search.
        return field == null ? -1 : searchIndexAtMeasure(field);
    }

    /**
     * 属性型汇总值的格式化字符串。<br>
     * 格式为：“值”或“*”。
     */
    private String makePropertyLabel(Aggregator agg, AnalyticalField field) {
        // The cast is unchecked, so callers must pass a Properties aggregator; a caption or color
        // measure of another kind fails here.
        Aggregator.Properties<Object> p = (Aggregator.Properties<Object>) agg;
        if (p.getValueCount() == 1) {
            Object value = p.getSingleValue();
            return formatValue(value, field);
        } else {
            return "*";
        }
    }

    /**
     * 辅助信息处理器。
     */
    private class InfoMaker {
        private List<AnalyticalField> _infoFields;
        private List<Integer> _infoIdxsAtMeasure;
        private List<com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series> _infoSeries;

        /**
         * 准备
         *
         * @param chart MultiSeriesChartModel
         */
        public InfoMaker(MultiSeriesChartModel chart) {
            FieldSet infoFieldSet = getChartModel().getInfomationSet();
            int infoFieldCount = infoFieldSet.getFieldCount();
            _infoFields = new ArrayList<>(infoFieldCount);
            _infoIdxsAtMeasure = new ArrayList<>(infoFieldCount);
            _infoSeries = new ArrayList<>(infoFieldCount);

            // Color and size fields get their own series unless the information set already
            // contains them, in which case the loop below adds them once.
            AnalyticalField colorField = getTheField(getChartModel().getColorSet());
            AnalyticalField sizeField = getTheField(getChartModel().getSizeSet());
            for (int i = 0; i < infoFieldCount; i++) {
                AnalyticalField infoField = infoFieldSet.getField(i);
                if (colorField != null && colorField.isSame(infoField)) {
                    // 在信息集中去重
                    colorField = null;
                }
                if (sizeField != null && sizeField.isSame(infoField)) {
                    // 在信息集中去重
                    sizeField = null;
                }
            }

            if (colorField != null) {
                AnalyticalField captionField = getTheField(getChartModel().getCaptionSet());
                // A color field that is also the caption field is not added as a series.
                if (!colorField.isSame(captionField)) {
                    // 未被显示字段占用
                    addItem(colorField, chart);
                }
            }
            if (sizeField != null) {
                addItem(sizeField, chart);
            }

            // Example: color Sales, size Profit and information Profit and Region give the series
            // coordinate, Sales, Profit and Region, with Profit appearing once.
            for (int i = 0; i < infoFieldCount; i++) {
                AnalyticalField infoField = infoFieldSet.getField(i);
                addItem(infoField, chart);
            }
        }

        private void addItem(AnalyticalField infoField, MultiSeriesChartModel chart) {
            int idxAtMeasure = searchIndexAtMeasure(infoField);
            // A field that is not among the cuboid's measures is skipped and gets no series.
            if (idxAtMeasure < 0) {
                return;
            }

            AbstractNormalChartModel.Series series = chart.addSeries(getMeasureTitle(infoField));
            _infoFields.add(infoField);
            _infoIdxsAtMeasure.add(idxAtMeasure);
            _infoSeries.add(series);
        }

        /**
         * 添加辅助信息
         */
        public void each(Aggregator[] aggs) {
            // Runs once per kept point, which keeps each information series aligned with the
            // categories.
            for (int i = 0; i < _infoIdxsAtMeasure.size(); i++) {
                AnalyticalField field = _infoFields.get(i);
                int idx = _infoIdxsAtMeasure.get(i);
                Aggregator agg = aggs[idx];

                String label;
                if (agg instanceof Aggregator.Properties) {
                    label = makePropertyLabel(aggs[idx], field);
                } else {
                    label = formatNumber(agg.getNumberValue(), field);
                }

                AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
                node.setValue("");
                node.setText(label);

                AbstractNormalChartModel.Series series = _infoSeries.get(i);
                series.getNodes().add(node);
            }
        }
    }
}
