/*
 * Bundles the inputs that execution-side measure calculation reads: a chart, the dimensions to
 * scan for sorting, the measure fields and a meta-field searcher. Instances come only from the two
 * forStandardSquare overloads, which differ in where the chart and dimensions come from. The
 * private constructor stores every argument as given and no field changes afterwards, so the
 * object is a read-only carrier handed to later calculation steps.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;

import java.util.List;

/**
 * 执行侧度量计算的上下文。
 * <p>
 * 持有图表、用于排序扫描的维度、度量字段以及元字段检索器。
 */
public final class ExecutionMeasureContext {

    /** 标准正方形场景的正方形模型；直接由图表构造时为 null。 */
    private final SquareModel model;
    private final AbstractChart chart;
    /**
     * Scanned when sorting. In the model-based overload this is whatever
     * chart.searchAllDimensions() returns; otherwise it is the caller's iterable, unchanged.
     */
    private final Iterable<AnalyticalField> dimensionsForSortScan;
    private final List<AnalyticalField> measureFields;
    private final AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher;

    private ExecutionMeasureContext(SquareModel model,
                                    AbstractChart chart,
                                    Iterable<AnalyticalField> dimensionsForSortScan,
                                    List<AnalyticalField> measureFields,
                                    AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher) {
        this.model = model;
        this.chart = chart;
        this.dimensionsForSortScan = dimensionsForSortScan;
        this.measureFields = measureFields;
        this.metaFieldSearcher = metaFieldSearcher;
    }

    /**
     * 标准正方形场景构造（维度取 chart.searchAllDimensions()）。
     */
    public static ExecutionMeasureContext forStandardSquare(SquareModel model,
                                                            List<AnalyticalField> measureFields,
                                                            AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher) {
        // The chart is taken from the square model, so model must be non-null here; a null model
        // throws NullPointerException before any object is built.
        AbstractChart chart = model.getChartModel();
        return new ExecutionMeasureContext(model, chart, chart.searchAllDimensions(),
            measureFields, metaFieldSearcher);
    }

    /**
     * 由图表与显式维度来源构造；此时正方形模型为 null。
     */
    public static ExecutionMeasureContext forStandardSquare(AbstractChart chart,
                                                            Iterable<AnalyticalField> dimensionsForSortScan,
                                                            List<AnalyticalField> measureFields,
                                                            AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher metaFieldSearcher) {
        // Because this overload passes null for the model, callers of getModel must handle null
        // whenever this overload was used.
        return new ExecutionMeasureContext(null, chart, dimensionsForSortScan,
            measureFields, metaFieldSearcher);
    }

    public AbstractChart getChart() {
        return chart;
    }

    /** 标准正方形场景的正方形模型；直接由图表构造时为 null。 */
    public SquareModel getModel() {
        return model;
    }

    public Iterable<AnalyticalField> getDimensionsForSortScan() {
        return dimensionsForSortScan;
    }

    public List<AnalyticalField> getMeasureFields() {
        return measureFields;
    }

    public AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher getMetaFieldSearcher() {
        return metaFieldSearcher;
    }
}
