/*
 * Template for turning a view into a square model holding one chart. generate builds the chart
 * model, then its property, then the filter list, and wraps them with the metadata in a model
 * book. Subclasses decide fit and chart layout through the abstract hooks and reuse the final
 * helpers here, which map external dimensions, measures and filters to analytical fields and wrap
 * fields in field sets. A Context created for each generate call carries the metadata and an id
 * counter, so field ids are unique only within one generated model.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.AbstractFilter;
import com.dornemex.abi.core.external.model.DateFilter;
import com.dornemex.abi.core.external.model.Dimension;
import com.dornemex.abi.core.external.model.Measure;
import com.dornemex.abi.core.external.model.RangeFilter;
import com.dornemex.abi.core.external.model.TickingFilter;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.QuickSetup;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.model.RelativeDateModel;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.meta.Meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 方格生成器
 * <p>
 * 每个视图类型的创建会按照其特有的数据范式要求来创建方格（数据场）
 * </p>
 */
public abstract class AbstractSquareGenerator {

    /**
     * 判定视图是否适合本生成器
     *
     * @param view 视图
     * @return true：适合，false：不适合
     */
    public abstract boolean isFit(View view);

    /**
     * 根据视图生成分析模型
     *
     * @param view 视图
     * @param meta 资源元数据
     * @return 分析模型
     */
    public final ModelBook generate(View view, Meta meta) {
        // A new Context on every call restarts field ids at field1, so separate generate runs
        // never share a counter.
        Context ctx = new Context(meta);
        // The chart model must exist before its property because property builders such as the
        // grid's look up columns in it. Chart fields are also numbered first, so filter fields
        // take the ids after them.
        AbstractChart chartModel = generateChartModel(view, ctx);
        chartModel.setChartProperty(generateChartProperty(view, chartModel));
        SquareModel square = new SquareModel();
        square.setFilters(generateFilter(view, ctx));
        square.setChartModel(chartModel);
        ModelBook modelBook = ModelBook.createFromOneModel(meta, square);
        return modelBook;
    }

    /**
     * 生成图表模型
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 生成的图表模型
     */
    protected abstract AbstractChart generateChartModel(View view, Context ctx);

    /**
     * 生成图表属性
     *
     * @param view 视图
     * @param chartModel 图表模型
     * @return 图表属性
     */
    protected abstract AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel);

    /**
     * 从View中生成Filter
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 滤镜集合
     */
    private List<FilterItem> generateFilter(View view, Context ctx) {
        // The list stays null until the first usable filter, so a view with no filters, or with
        // only unsupported ones, yields null rather than an empty list.
        List<FilterItem> items = null;
        int c = view.getFilterCount();
        for (int i = 0; i < c; i++) {
            AbstractFilter filter = view.getFilter(i);
            // The field is created, and an id consumed, before the type switch, so a filter
            // skipped by the default branch still advances the id counter.
            AnalyticalField analyticalField = createAnalyticalField(filter.getFieldFullName(), ctx);
            AbstractAnalyticalFilter analyticalFilter = null;
            switch (filter.getType()) {
                case TICKING:
                    // Ticking filters select discrete values, so the field is a dimension, and the
                    // ticked list and the exclude flag are passed straight through.
                    analyticalField.setRole("dimension");
                    List<String> selecteds = ((TickingFilter)filter).getTickeds();
                    analyticalFilter = new DiscreteFilter();
                    ((DiscreteFilter)analyticalFilter).setSelecteds(selecteds);
                    ((DiscreteFilter)analyticalFilter).setExclude(((TickingFilter)filter).isExclude());
                    break;

                case DATE:
                    // Date filters treat the field as a continuous dimension at exact date
                    // precision and turn the start and end values into fixed relative-date bounds.
                    analyticalField.setRole("dimension");
                    analyticalField.setContinuous(true);
                    analyticalField.setPartValue(PartValue.DATE_EXACT);
                    long fromDate = ((DateFilter)filter).getStartDate();
                    long toDate = ((DateFilter)filter).getEndDate();
                    analyticalFilter = new ContinuousDateFilter();
                    ((ContinuousDateFilter)analyticalFilter).setRelativeFrom(RelativeDateModel.ofFixed(fromDate));
                    ((ContinuousDateFilter)analyticalFilter).setRelativeTo(RelativeDateModel.ofFixed(toDate));
                    break;

                case RANGE:
                    // Range filters keep the floor, the ceiling and whether nulls are included, on
                    // a continuous dimension field.
                    analyticalField.setRole("dimension");
                    analyticalField.setContinuous(true);
                    analyticalFilter = new ContinuousFilter();
                    RangeFilter rangeFilter = (RangeFilter)filter;
                    ((ContinuousFilter)analyticalFilter).setFloor(rangeFilter.getFloor());
                    ((ContinuousFilter)analyticalFilter).setCeiling(rangeFilter.getCeiling());
                    ((ContinuousFilter)analyticalFilter).setContainNull(rangeFilter.isContainNull());
                    break;

                default: // 其他滤镜无法判断
                    continue;
            }
            FilterItem item = new FilterItem();
            item.setField(analyticalField);
            item.setFilter(analyticalFilter);
            item.setOutsideAllowed(true);
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
        }
        return items;
    }

    /**
     * 是否存在至少一个维度
     *
     * @param view 视图
     * @return true:如果存在一收维度, false:没有维度
     */
    protected final boolean isExistDimension(View view) {
        return view.getDimensionCount() >= 1;
    }

    /**
     * 是否存在至少一个度量
     *
     * @param view 视图
     * @return ture：存在度量，false：不存在
     */
    protected final boolean isExistMeasure(View view) {
        return view.getMeasureCount() >= 1;
    }

    /**
     * 是否度量数2个或以上（适合多序列）
     *
     * @param view 视图
     * @return true:存在两个或以上度量，否则false
     */
    protected final boolean isMultiMeasure(View view) {
        return view.getMeasureCount() >= 2;
    }

    /**
     * 是否维度数2个或以上（适合堆积）
     *
     * @param view 视图
     * @return true 存在2个或以上维度，否则false
     */
    protected final boolean isMultiDimension(View view) {
        return view.getDimensionCount() >= 2;
    }

    /**
     * 创建首个维度的属性域轴
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 返回创建的属性域轴
     */
    protected final FieldSet createDimensionAxisFieldSet(View view, Context ctx) {
        // Index 0 is read without a count check, so callers must first confirm through
        // isExistDimension that a dimension exists, as the pie, bar, column and line fit tests do.
        Dimension dimension = view.getDimension(0);
        AnalyticalField analyticalField = createDimensionField(dimension, ctx);
        FieldSet fieldSet = createFieldSet(analyticalField);
        return fieldSet;
    }

    /**
     * 创建首个度量的度量域轴
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 返回创建的度量域轴
     */
    protected final FieldSet createMeasureAxisFieldSet(View view, Context ctx) {
        // Index 0 is read without a count check, so callers rely on a fit test that has already
        // required at least one measure.
        Measure measure = view.getMeasure(0);
        AnalyticalField analyticalField = createMeasureField(measure, ctx);
        FieldSet fieldSet = createFieldSet(analyticalField);
        return fieldSet;
    }

    /**
     * 创建指定度量序列下的度量属域轴
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 返回创建的属性域轴
     */
    protected final FieldSet createMultiSeriesMeasureAxisFieldSet(View view, Context ctx) {
        // Builds one measure field per view measure in view order, and an empty set when there are
        // none. Ids follow the same order: three measures on a fresh context get field1 to field3.
        List<AnalyticalField> measureFields = new ArrayList<>();
        for (int i = 0; i < view.getMeasureCount(); i++) {
            AnalyticalField analyticalField = createMeasureField(view.getMeasure(i), ctx);
            measureFields.add(analyticalField);
        }
        FieldSet fieldSet = createFieldSet();
        fieldSet.updateFields(measureFields);
        return fieldSet;
    }

    /**
     * 创建指定维度序列下的属域轴
     *
     * <p>
     *     二维以上：取第二维为多序列
     * </p>
     *
     * @param view 视图
     * @param ctx 上下文
     * @return 返回创建的属性域轴
     */
    protected final FieldSet createSeriesAxisFieldSet(View view, Context ctx) {
        FieldSet fieldSet;
        // With two or more dimensions the second one, at index 1, becomes the series. With a
        // single dimension the series set is empty, and a third dimension is never used.
        if (isMultiDimension(view)) {
            Dimension dimension = view.getDimension(1);
            AnalyticalField analyticalField = createDimensionField(dimension, ctx);
            fieldSet = createFieldSet(analyticalField);
        } else {
            fieldSet = createFieldSet();
        }
        return fieldSet;
    }

    /**
     * 创建空域轴
     *
     * @return 空域轴
     */
    protected final FieldSet createFieldSet() {
        List<AnalyticalField> fields = new ArrayList<>();
        FieldSet fieldSet = new FieldSet();
        // The empty list goes through updateFields, the same path used for filled sets, so empty
        // and single-field sets are built alike.
        fieldSet.updateFields(fields);
        return fieldSet;
    }

    /**
     * 创建单字段域轴
     *
     * @param analyticalField 单字段
     * @return 单字段域轴
     */
    protected final FieldSet createFieldSet(AnalyticalField analyticalField) {
        List<AnalyticalField> fields = new ArrayList<>();
        fields.add(analyticalField);
        FieldSet fieldSet = new FieldSet();
        fieldSet.updateFields(fields);
        return fieldSet;
    }

    /**
     * 创建分析字段
     *
     * @param fieldFullName 字段名称全路径
     * @param ctx 上下文
     * @return 创建的分析字段
     */
    private AnalyticalField createAnalyticalField(String fieldFullName, Context ctx) {
        AnalyticalField analyticalField = new AnalyticalField();
        // Ids come from the context counter, so the order of calls within one generate run decides
        // which field gets which id.
        analyticalField.setId(ctx.createAnalyticalFieldId());
        // The name is the field's full path name, which the grid later matches against the sort
        // field.
        analyticalField.setName(fieldFullName);
        return analyticalField;
    }

    /**
     * 创建度量域的分析字段
     *
     * @param measure 外部表达度量
     * @param ctx 上下文
     * @return 创建的分析字段
     */
    protected final AnalyticalField createMeasureField(Measure measure, Context ctx) {
        Aggregation agg;
        // In pre-aggregated source mode every measure uses AGG, and the measure's own aggregation
        // is ignored.
        if (ctx.getMeta().isPreAggOfSrcMode()) {
            agg = Aggregation.AGG;
        } else {
            switch (measure.getAggregation()) {
                case SUM:
                    agg = Aggregation.SUM;
                    break;
                case AVG:
                    agg = Aggregation.AVG;
                    break;
                case MAX:
                    agg = Aggregation.MAX;
                    break;
                case MIN:
                    agg = Aggregation.MIN;
                    break;
                case CNT:
                    agg = Aggregation.CNT;
                    break;
                case CNTD:
                    agg = Aggregation.CNTD;
                    break;
                case MEDIAN:
                    agg = Aggregation.MEDIAN;
                    break;
                default: // 不明确的情况下使用sum聚合
                    agg = Aggregation.SUM;
                    break;
            }
        }
        AnalyticalField analyticalField = createAnalyticalField(measure.getFieldFullName(), ctx);
        analyticalField.setRole("measure");
        analyticalField.setAggregation(agg);
        // Quick setup is mapped by enum constant name. A null stays null, and a name with no
        // matching QuickSetup constant makes valueOf throw IllegalArgumentException.
        analyticalField.setQuickSetup(measure.getQuickSetup() != null ? QuickSetup.valueOf(measure.getQuickSetup().name()) : null);
        return analyticalField;
    }

    /**
     * 创建属性域的分析字段
     *
     * @param dimension 维度模型
     * @param ctx 上下文
     * @return 创建的分析字段
     */
    protected final AnalyticalField createDimensionField(Dimension dimension, Context ctx) {
        PartValue partValue = null;
        // A dimension without a date part keeps a null part value, so it is not treated as a date.
        if (dimension.getDatePart() != null) {
            switch (dimension.getDatePart()) {
                case Y:
                    partValue = PartValue.DATE_YEAR;
                    break;

                case YQ:
                    partValue = PartValue.DATE_YQ;
                    break;

                case YM:
                    partValue = PartValue.DATE_YM;
                    break;

                default: // 其他情况具体到天
                    partValue = PartValue.DATE_YMD;
            }
        }
        AnalyticalField analyticalField = createAnalyticalField(dimension.getFieldFullName(), ctx);
        analyticalField.setRole("dimension");
        analyticalField.setPartValue(partValue);
        return analyticalField;
    }

    // ---------------------- 内部类 -------------------------

    /**
     * 上下文类
     */
    static class Context {
        private Meta _meta;
        /**
         * The counter is pre-incremented when an id is handed out, so the first id is field1 and
         * the counter always equals the number of fields created so far in this context.
         */
        private int _fieldFlowingId = 0;

        /**
         * 构造器
         *
         * @param meta 资源元数据
         */
        public Context(Meta meta) {
            _meta = meta;
        }

        public Meta getMeta() {
            return _meta;
        }

        /**
         * 创建分析字段ID
         *
         * @return 返回分析字段ID
         */
        public String createAnalyticalFieldId() {
            return "field" + (++_fieldFlowingId);
        }
    }

}
