/*
 * Turns a map chart design into a single-series chart model in which each dimension member of the
 * cuboid becomes a category, its node holds the first measure's value, and the category is colored
 * on a continuous scale. makeChart reads the first dimension and measure fields, then either scans
 * the cuboid or emits one empty placeholder category. Scanning makes two passes over the same
 * dimension keys. The first builds categories and nodes and widens a Scope with every measure
 * value; the second colors each category against that finished Scope, finding it again through
 * _categoryMap. InfoMaker adds one extra series per usable information field and appends one node
 * to each per category.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MakerForMap extends AbstractSquareViewMaker {
    /**
     * Links each dimension member to its category so the coloring pass can find it again; equal
     * members share one entry, and the later category replaces the earlier one.
     */
    private Map<Object, AbstractNormalChartModel.Category> _categoryMap;
    /**
     * First field of the dimension set, or null when that set is empty; assigned only by
     * parseDesignModel.
     */
    private AnalyticalField _dimentionField;
    /**
     * First field of the measure set, or null when that set is empty; assigned only by
     * parseDesignModel.
     */
    private AnalyticalField _measureField;

    /**
     * 创建一个display视图。
     */
    MakerForMap() {
        super();
        _categoryMap = new HashMap<>();
    }

    /*=====================================
     * 【入口方法】
     *==================================*/

    @Override
    protected AbstractChartModel makeChart() {
        // Must run first, because the checks below and scan read the fields it sets.
        parseDesignModel();
        MultiSeriesChartModel chart = createChartModel();
        // Without a dimension field, or with an empty cuboid, the chart still gets one empty
        // category with a null node, so the categories and the first series stay the same length.
        if (_dimentionField != null) {
            if (this.getCuboid().getCellCount() > 0) {
                scan(chart);
            } else {
                addData(chart, new AbstractNormalChartModel.Category(), null);
            }
        } else {
            addData(chart, new AbstractNormalChartModel.Category(), null);
        }

        return chart;
    }

    /**
     * 创建空的统计图
     */
    protected AbstractChartModel makeEmptyChart() {
        MultiSeriesChartModel chart = createChartModel();
        addData(chart, new AbstractNormalChartModel.Category(), null);

        return chart;
    }

    private MultiSeriesChartModel createChartModel() {
        MultiSeriesChartModel chart = new MultiSeriesChartModel();
        // Series 0 holds the measure nodes. It is created before InfoMaker, so the information
        // series are appended after it and index 0 stays the measure series.
        chart.addSeries("");

        return chart;
    }

    /*=====================================
     * 颜色值解析
     *====================================*/

    @Override
    protected AbstractColorValueMaker createColorValueMaker() {
        MapChartProperty property = (MapChartProperty) getChartModel().getChartProperty();
        ContinuousColor colorDefine = property.getContinuousColor();
        String legendFormat = property.getLegendFormat();

        // Colors follow the measure field, which stays null until parseDesignModel has run.
        return super.createContinuousColorValueMaker(_measureField, colorDefine, legendFormat);
    }

    private ContinuousColorValueMaker getMyColorValueMaker() {
        return (ContinuousColorValueMaker) getColorValueMaker();
    }

    private com.dornemex.abi.core.model.analysis.square.chart.Map getChartModel() {
        return (com.dornemex.abi.core.model.analysis.square.chart.Map) getModel().getChartModel();
    }

    /*=====================================
     * 【数据扫描方法】
     *====================================*/

    private void parseDesignModel() {
        com.dornemex.abi.core.model.analysis.square.chart.Map map = getChartModel();
        this._dimentionField = map.getDimensionSet().getFieldCount() > 0 ? map.getDimensionSet().getField(0) : null;
        this._measureField = map.getMeasureSet().getFieldCount() > 0 ? map.getMeasureSet().getField(0) : null;
    }

    /**
     * Adds the category and the node together, so category i always pairs with node i of series 0;
     * the node is null for placeholders.
     */
    private void addData(MultiSeriesChartModel chart, AbstractNormalChartModel.Category category, AbstractNormalChartModel.Node node) {
        chart.getCategories().add(category);
        chart.getSeries().get(0).getNodes().add(node);
    }

    private void scan(MultiSeriesChartModel chart) {
        // 对象初始化
        String categoryFieldTitle = _dimentionField.getTitle(getI18nContext());
        chart.setCategoryTitle(categoryFieldTitle);

        // Series 0 is named and formatted after the measure only when one exists; otherwise it
        // keeps its empty name.
        if (_measureField != null) {
            String measureTitle = getMeasureTitle(_measureField);

            AbstractNormalChartModel.Series series = chart.getSeries().get(0);
            series.setName(measureTitle);
            series.setFormatString(_measureField.getUsableNumberFormat());
        }

        InfoMaker infoMaker = new InfoMaker(chart);
        Scope scope = new Scope();

        Cuboid cuboid = getCuboid();
        // 遍历维度键
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();
            Object member = dimKey.getMember(0);
            String text = formatValue(member, _dimentionField);
            // The category value is encoded from both the raw member and its formatted text.
            String value = encodeCategoryValue(member, text);

            AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
            category.setLabel(text);
            category.setValue(value);
            _categoryMap.put(member, category);

            // 采集指标值
            Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
            AbstractNormalChartModel.Node node = null;
            // With no measure field, every node gets zero and nothing joins the scope, so
            // confirmColor is skipped below.
            if (_measureField == null) {
                node = this.createNode(BigDecimal.ZERO, _measureField);
            } else {
                // The cell's first aggregator is taken as the measure value.
                Aggregator agg = aggs[0];
                BigDecimal measureValue = agg.getNumberValue();
                node = this.createNode(measureValue, _measureField);

                // The scope widens with every measure value, so coloring has to wait until every
                // key has been seen.
                scope.join(measureValue);
            }
            addData(chart, category, node);

            // 辅助信息
            infoMaker.each(aggs);
        }

        if (_measureField != null) {
            // 采集完成后，设色
            confirmColor(scope);
        }
    }

    /**
     * Walks the dimension keys a second time, maps each measure value to a color relative to the
     * complete scope, and writes that color onto the category looked up by member.
     */
    private void confirmColor(Scope scope) {
        Cuboid cuboid = getCuboid();
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();
            Object member = dimKey.getMember(0);
            Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
            Aggregator agg = aggs[0];
            BigDecimal measureValue = agg.getNumberValue();
            String color = getMyColorValueMaker().makeContinuousColorValue(measureValue, scope);
            AbstractNormalChartModel.Category category = _categoryMap.get(member);
            category.setColor(color);
        }
    }

    /**
     * 辅助信息处理器。
     */
    private class InfoMaker {
        /**
         * Three parallel lists: entry i holds an information field, its position among the
         * cuboid's measure fields, and the series that receives its nodes.
         */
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

            // Fields are taken in design order; each one kept becomes a new series after series 0.
            for (int i = 0; i < infoFieldCount; i++) {
                AnalyticalField infoField = infoFieldSet.getField(i);
                addItem(infoField, chart);
            }
        }

        private void addItem(AnalyticalField infoField, MultiSeriesChartModel chart) {
            int idxAtMeasure = searchIndexAtMeasure(infoField);
            // A field that is not among the cuboid's measures gets no series, and each never sees
            // it.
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
            for (int i = 0; i < _infoIdxsAtMeasure.size(); i++) {
                AnalyticalField field = _infoFields.get(i);
                int idx = _infoIdxsAtMeasure.get(i);
                // idx is a position in the cuboid's measure fields and is used directly as an
                // index into the cell's aggregators.
                Aggregator agg = aggs[idx];

                String label;
                // Property aggregators produce text labels; any other aggregator is formatted as a
                // number with the field's format.
                if (agg instanceof Aggregator.Properties) {
                    label = makePropertyLabel(aggs[idx], field);
                } else {
                    label = formatNumber(agg.getNumberValue(), field);
                }

                AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
                // Information nodes carry only display text, and their value is left empty.
                node.setValue("");
                node.setText(label);

                AbstractNormalChartModel.Series series = _infoSeries.get(i);
                series.getNodes().add(node);
            }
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
            // Linear search by isSame; the first matching measure wins.
            for (int i = 0; i < fields.size(); i++) {
                if (targetField.isSame(fields.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * 属性型汇总值的格式化字符串。<br>
         * 格式为：“值”或“*”。
         */
        private String makePropertyLabel(Aggregator agg, AnalyticalField field) {

            // The cast is unchecked, so callers must pass a Properties aggregator; each does so
            // only after its instanceof test.
            Aggregator.Properties<Object> p = (Aggregator.Properties<Object>) agg;
            // Example: a single distinct value is returned in formatted form, while zero values or
            // two values such as A and B give an asterisk.
            if (p.getValueCount() == 1) {
                Object value = p.getSingleValue();
                return formatValue(value, field);
            } else {
                return "*";
            }
        }
    }
}
