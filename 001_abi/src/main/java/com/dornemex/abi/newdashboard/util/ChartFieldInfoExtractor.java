/*
 * Turns a SquareModel's chart into a map from field-category key to lists of MetaFieldInfo, and
 * picks which field sets to read from the chart's type. extract builds an ordered map, lets
 * extractChartFields fill the chart-specific categories, then adds the filter category last. Every
 * field set, drill-down set or filter list is flattened into MetaFieldInfo entries through
 * buildSingleFieldInfo, which derives the key, a display name with an optional granularity prefix,
 * and the data type. Some axis sets are read reflectively, so a missing getter gives an empty list
 * rather than an error.
 */
package com.dornemex.abi.newdashboard.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.RollFieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractProgress;
import com.dornemex.abi.core.model.analysis.square.chart.CompositeChart;
import com.dornemex.abi.core.model.analysis.square.chart.CustomList;
import com.dornemex.abi.core.model.analysis.square.chart.Funnel;
import com.dornemex.abi.core.model.analysis.square.chart.Grid;
import com.dornemex.abi.core.model.analysis.square.chart.MapGis;
import com.dornemex.abi.core.model.analysis.square.chart.Radar;
import com.dornemex.abi.core.model.analysis.square.chart.RectTree;
import com.dornemex.abi.core.model.analysis.square.chart.Scatter;
import com.dornemex.abi.core.model.analysis.square.chart.Sunburst;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.analysis.square.chart.Waterfall;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.newdashboard.model.MetaFieldInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从 SquareModel 中按图表类型提取图表字段映射。
 */
public class ChartFieldInfoExtractor {

    /**
     * 提取字段信息，返回：
     * - 字段类别 key → 该类别的 MetaFieldInfo 列表
     * - "filter" 类别 → 筛选字段的 MetaFieldInfo 列表
     */
    public static Map<String, Object> extract(SquareModel squareModel) {
        // LinkedHashMap keeps insertion order, so callers see the chart categories in switch order
        // and the "filter" entry last.
        Map<String, Object> fieldMap = new LinkedHashMap<>();
        // A null chart model makes the next line throw NullPointerException, and a null chart type
        // makes the switch throw one too.
        AbstractChart chart = squareModel.getChartModel();
        SquareChartType chartType = chart.getChartType();

        extractChartFields(chart, chartType, fieldMap);

        // 筛选字段（统一在最后处理）
        fieldMap.put(ChartFieldCategory.FILTER.getKey(), buildFilterFieldInfoList(squareModel.getFilters()));

        return fieldMap;
    }

    /**
     * Each case maps its field sets to category keys, and every value put is a non-null list.
     * Chart types without a case, and types such as ProgressColumn, add no drill-down entry, so
     * they may end up with only the filter category.
     */
    private static void extractChartFields(AbstractChart chart, SquareChartType chartType, Map<String, Object> result) {
        switch (chartType) {
            case Column:
            case Line:
            case Area:
            case PercentArea:
                // These getters are looked up by name at runtime, so any chart class with a public
                // getXAxis or getSeries returning a FieldSet works without a cast.
                result.put(ChartFieldCategory.X_AXIS.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getXAxis")));
                result.put(ChartFieldCategory.SERIES.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getSeries")));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;

            case StackedColumn:
            case PercentStackedColumn:
                result.put(ChartFieldCategory.X_AXIS.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getXAxis")));
                // Stacked variants read the same getSeries set but store it under the STACK key
                // instead of SERIES.
                result.put(ChartFieldCategory.STACK.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getSeries")));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;
            case Bar:
                // Bar charts are horizontal, so their category set comes from getYAxis and goes
                // under Y_AXIS.
                result.put(ChartFieldCategory.Y_AXIS.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getYAxis")));
                result.put(ChartFieldCategory.SERIES.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getSeries")));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;

            case StackedBar:
            case PercentStackedBar:
                result.put(ChartFieldCategory.Y_AXIS.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getYAxis")));
                result.put(ChartFieldCategory.STACK.getKey(), buildFieldInfoList(getFieldSetByReflection(chart, "getSeries")));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;
            // --- AbstractPieChart（含 Pie / Ring / Rose） ---
            case Pie:
            case Ring:
            case Rose:
                // The cast assumes Pie, Ring and Rose charts are AbstractPieChart instances, and a
                // mismatch throws an uncaught ClassCastException.
                result.put(ChartFieldCategory.COLOR.getKey(), buildFieldInfoList(((AbstractPieChart) chart).getColorFieldSet()));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;

            // --- AbstractProgress ---
            case ProgressColumn:
                // Both progress types share one dimension set, filed under X_AXIS for columns and
                // Y_AXIS for bars, with no drill-down.
                result.put(ChartFieldCategory.X_AXIS.getKey(), buildFieldInfoList(((AbstractProgress) chart).getDimension()));
                break;
            case ProgressBar:
                result.put(ChartFieldCategory.Y_AXIS.getKey(), buildFieldInfoList(((AbstractProgress) chart).getDimension()));
                break;

            // --- 独立类型 ---
            case Grid:
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(((Grid) chart).getColumnSet()));
                break;

            case CustomList:
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(((CustomList) chart).getFieldSet()));
                break;

            case Table:
                result.put(ChartFieldCategory.ROW_DIMENSION.getKey(), buildFieldInfoList(((Table) chart).getRow()));
                result.put(ChartFieldCategory.COLUMN_DIMENSION.getKey(), buildFieldInfoList(((Table) chart).getColumn()));
                break;
            case Map:
                // Fully qualified because the simple name Map already refers to java.util.Map in
                // this file.
                result.put(ChartFieldCategory.REGION.getKey(), buildFieldInfoList(((com.dornemex.abi.core.model.analysis.square.chart.Map) chart).getDimensionSet()));
                break;
            case GIS:
                MapGis gis = (MapGis) chart;
                result.put(ChartFieldCategory.COORDINATE.getKey(), buildFieldInfoList(gis.getCoordinateSet()));
                result.put(ChartFieldCategory.COLOR.getKey(), buildFieldInfoList(gis.getColorSet()));
                result.put(ChartFieldCategory.CAPTION.getKey(), buildFieldInfoList(gis.getCaptionSet()));
                break;

            case Composite:
                CompositeChart composite = (CompositeChart) chart;
                // Unlike the other axis charts, the composite type is cast and read through direct
                // getters instead of reflection.
                result.put(ChartFieldCategory.X_AXIS.getKey(), buildFieldInfoList(composite.getXAxis()));
                // 只取左轴字段
                result.put(ChartFieldCategory.SERIES.getKey(), buildFieldInfoList(composite.getLeftSeries()));
                result.put(ChartFieldCategory.DRILL_DOWN.getKey(), buildRollFieldInfoList(chart.getRoll()));
                break;
            case Funnel:
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(((Funnel) chart).getDimension()));
                break;

            case Waterfall:
                Waterfall waterfall = (Waterfall) chart;
                result.put(ChartFieldCategory.STAGE.getKey(), buildFieldInfoList(waterfall.getStageFieldSet()));
                result.put(ChartFieldCategory.CLAUSE.getKey(), buildFieldInfoList(waterfall.getClauseFieldSet()));
                break;

            case Radar:
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(((Radar) chart).getDimension()));
                break;

            case Scatter:
                Scatter scatter = (Scatter) chart;
                result.put(ChartFieldCategory.CATEGORY.getKey(), buildFieldInfoList(scatter.getCategoryFieldSet()));
                result.put(ChartFieldCategory.SERIES.getKey(), buildFieldInfoList(scatter.getSeriesFieldSet()));
                break;

            case RectTree:
                RectTree rectTree = (RectTree) chart;
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(rectTree.getDimensionSet()));
                result.put(ChartFieldCategory.COLOR.getKey(), buildFieldInfoList(rectTree.getColorSet()));
                break;

            case Sunburst:
                result.put(ChartFieldCategory.DIMENSION.getKey(), buildFieldInfoList(((Sunburst) chart).getDimensionSet()));
                break;

            // Unknown types add nothing, so extract returns only the filter category for them.
            default:
                break;
        }
    }

    /**
     * 通过反射调用 getXAxis/getSeries 等方法获取 FieldSet，失败时返回 null
     */
    private static FieldSet getFieldSetByReflection(AbstractChart chart, String methodName) {
        // getMethod finds only public methods, inherited ones included. A missing method, a
        // failing invocation or a result that is not a FieldSet all fall into the catch and give
        // null.
        try {
            Method method = chart.getClass().getMethod(methodName);
            return (FieldSet) method.invoke(chart);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将 FieldSet 转换为 MetaFieldInfo 列表
     */
    private static List<MetaFieldInfo> buildFieldInfoList(FieldSet fieldSet) {
        // A null set gives an empty list, so callers never need null checks. Fields keep their
        // index order from the set.
        List<MetaFieldInfo> list = new ArrayList<>();
        if (fieldSet == null) {
            return list;
        }
        for (int i = 0; i < fieldSet.getFieldCount(); i++) {
            list.add(buildSingleFieldInfo(fieldSet.getField(i)));
        }
        return list;
    }

    /**
     * 将 RollFieldSet 转换为 MetaFieldInfo 列表
     */
    private static List<MetaFieldInfo> buildRollFieldInfoList(RollFieldSet rollFieldSet) {
        // Same flattening as buildFieldInfoList, applied to the drill-down set: entry i of the
        // list is field i of the roll set.
        List<MetaFieldInfo> list = new ArrayList<>();
        if (rollFieldSet == null) {
            return list;
        }
        for (int i = 0; i < rollFieldSet.getFieldCount(); i++) {
            list.add(buildSingleFieldInfo(rollFieldSet.getField(i)));
        }
        return list;
    }

    /**
     * 将筛选字段转换为 MetaFieldInfo 列表
     */
    private static List<MetaFieldInfo> buildFilterFieldInfoList(List<FilterItem> filters) {
        // A null filter list gives an empty list, but a null FilterItem inside it would throw
        // NullPointerException in the loop.
        List<MetaFieldInfo> list = new ArrayList<>();
        if (filters == null) {
            return list;
        }
        for (FilterItem item : filters) {
            list.add(buildSingleFieldInfo(item.getField()));
        }
        return list;
    }

    /**
     * The key is always the field's own name. The display name comes from the meta field when one
     * is present, else from the field name, and the data type defaults to "STRING" when the meta
     * field or its type is missing. For example, a field whose meta display name is "Order Date"
     * and whose part value text is "Year" gives "Year:Order Date".
     */
    private static MetaFieldInfo buildSingleFieldInfo(AnalyticalField field) {
        MetaField mf = field.getMetaField();
        String dataType = mf != null && mf.getDataType() != null ? mf.getDataType().toPersistance() : "STRING";
        String key = field.getName();
        String fullDisplayName = mf != null ? mf.getPureDisplayName() : field.getName();
        String granularity = getGranularityPrefix(field.getPartValue());
        if (granularity != null) {
            fullDisplayName = granularity + ":" + fullDisplayName;
        }
        return new MetaFieldInfo(key, fullDisplayName, dataType);
    }

    /**
     * 从 PartValue 提取粒度文本；PartValue 为空时返回 null
     */
    private static String getGranularityPrefix(PartValue partValue) {
        // No part value means no granularity, so the caller leaves the display name without a
        // prefix.
        if (partValue == null) {
            return null;
        }
        // Localizes the text with the current user's i18n context, so a current UserContext must
        // exist whenever a field has a part value.
        return partValue.getText(UserContext.getCurrent().getIi18nContext());
    }
}
