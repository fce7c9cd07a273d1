/*
 * Sorts the filters exposed by an IModelVisitor into three runtime lists: pushdown filters,
 * data-source filters, and cube filters that test members or aggregated values. Each static
 * factory walks the same filter indexes, skips filters that accept everything, and applies its own
 * target test. A plain dimension filter with pulldown allowed goes to pushdown, and a calculated
 * or pulldown-disabled dimension filter goes to the data source, unless the visitor reports cube
 * interline dimensions for its field. Measure filters and those interline dimension filters go to
 * the cube list. Type-specific check helpers drop filters whose field does not fit the filter
 * kind.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.meta.DataType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 运行期过滤器基类 */
public abstract class AbstractRuntimeFilter
{
    ////////////////////////////////////
    // 构造函数

    private AnalyticalField _field;
    private AbstractAnalyticalFilter _filter;

    /**
     * Neither argument is checked. Subclasses narrow getFilter by casting, as
     * AggregatedValueRuntimeFilter does, so the filter passed must match the type the subclass
     * expects.
     */
    protected AbstractRuntimeFilter(
        AnalyticalField field, AbstractAnalyticalFilter filter)
    {
        _field = field;
        _filter = filter;
    }

    //////////////////////////////////
    // 属性函数

    /** 过滤目标字段 */
    protected final AnalyticalField getField() { return _field; }

    /** 过滤条件 */
    protected AbstractAnalyticalFilter getFilter() { return _filter; }

    /////////////////////////////////
    // 静态函数

    /** 创建下推的运行时过滤器集 */
    public static List<IRuntimePushdownFilter> createRuntimePushdownFilters(IModelVisitor modelVisitor)
    {
        // Returns an empty list, not null, when no filter qualifies.
        List<IRuntimePushdownFilter> rtFilters = new ArrayList<IRuntimePushdownFilter>();

        // Read once before the loop. When it is false, the short-circuit means isForInterline is
        // never called and the visitor is not asked for interline dimensions.
        boolean isContainsCubeInterline = modelVisitor.isContainsCubeInterlineCalculation();

        int c = modelVisitor.getFilterCount();
        for(int i = 0; i < c; i++)
        {
            AnalyticalField field = modelVisitor.getFilterField(i);
            AbstractAnalyticalFilter filter = modelVisitor.getFilter(i);
            // Filters that accept every value add no restriction, and all three factories skip
            // them.
            if(filter.isAllAccepted()) { continue; }

            // Within dimensions this is the exact complement of the data-source target test in
            // createRuntimeDsFilters, so a dimension filter is listed by at most one of the two.
            boolean isTarget = field.isDimension()
                && (!field.getMetaField().isCalculation()) && (!filter.isForcedPullDownDisabled());
            if(!isTarget) { continue; }

            // A dimension with interline dimensions is left to createRuntimeCubeFilters. Null is
            // passed because the dimension set itself is not needed here.
            boolean isForInterline = (isContainsCubeInterline)
                && (isForInterline(field, modelVisitor, null));
            if(isForInterline) { continue; }

            // Pushdown filters are built for any filter subclass, with no type check.
            RuntimePushdownFilter rtFilter = new RuntimePushdownFilter(field, filter);
            rtFilters.add(rtFilter);
        }

        return rtFilters;
    }

    /** 创建数据源运行时过滤器集 */
    public static List<AbstractRuntimeDsFilter> createRuntimeDsFilters(IModelVisitor modelVisitor)
    {
        List<AbstractRuntimeDsFilter> rtFilters = new ArrayList<AbstractRuntimeDsFilter>();

        boolean isContainsCubeInterline = modelVisitor.isContainsCubeInterlineCalculation();

        int c = modelVisitor.getFilterCount();
        for(int i = 0; i < c; i++)
        {
            AnalyticalField field = modelVisitor.getFilterField(i);
            // Calculated fields whose calculation is invalid are dropped before their filter is
            // read; createRuntimeCubeFilters does the same.
            if((field.getMetaField().isCalculation()) && (!field.getMetaField().isValidCalculation())) { continue; }
            AbstractAnalyticalFilter filter = modelVisitor.getFilter(i);

            if(filter.isAllAccepted()) { continue; }

            boolean isTarget = field.isDimension()
                && (field.getMetaField().isCalculation() || filter.isForcedPullDownDisabled());
            if(!isTarget) { continue; }

            boolean isForInterline = (isContainsCubeInterline)
                && (isForInterline(field, modelVisitor, null));
            if(isForInterline) { continue; }

            // Each filter kind has its own field check, and a failing check drops the filter
            // silently. For example, a DiscreteFilter on a DATE field with no part value fails
            // checkDiscreteFilter and is skipped. Any other filter subclass reaches the final else
            // and throws.
            if(filter instanceof DiscreteFilter)
            {
                if(!checkDiscreteFilter(field)) { continue; }
                AbstractRuntimeDsFilter rtFilter = new DiscreteRuntimeFilter(field, (DiscreteFilter)filter);
                rtFilters.add(rtFilter);
            }
            else if(filter instanceof ContinuousFilter)
            {
                if(!checkContinuousFilter(field)) { continue; }
                AbstractRuntimeDsFilter rtFilter = new ContinuousRuntimeFilter(field, (ContinuousFilter)filter);
                rtFilters.add(rtFilter);
            }
            else if(filter instanceof ContinuousDateFilter)
            {
                if(!checkContinuousDateFilter(field)) { continue; }
                AbstractRuntimeDsFilter rtFilter = new ContinuousDateRuntimeFilter(field, (ContinuousDateFilter)filter);
                rtFilters.add(rtFilter);
            }
            else { throw new RuntimeException("Modify here."); }
        }

        return rtFilters;
    }

    /** 创建成员或聚合值运行时过滤器集 */
    public static List<AbstractRuntimeCubeFilter> createRuntimeCubeFilters(
        IModelVisitor modelVisitor, Cuboid cuboid)
    {
        List<AbstractRuntimeCubeFilter> rtFilters = new ArrayList<AbstractRuntimeCubeFilter>();

        boolean isContainsCubeInterline = modelVisitor.isContainsCubeInterlineCalculation();

        int c = modelVisitor.getFilterCount();
        for(int i = 0; i < c; i++)
        {
            AnalyticalField field = modelVisitor.getFilterField(i);
            if((field.getMetaField().isCalculation()) && (!field.getMetaField().isValidCalculation())) { continue; }
            AbstractAnalyticalFilter filter = modelVisitor.getFilter(i);
            if(filter.isAllAccepted()) { continue; }

            // Created fresh for each filter, so isForInterline fills it only with this field's
            // interline dimensions for the index lookup below.
            Set<AnalyticalField> cubeInterlineDims = new HashSet<AnalyticalField>(0);

            boolean isForInterline = (isContainsCubeInterline)
                && (isForInterline(field, modelVisitor, cubeInterlineDims));
            // Measures always qualify, and a dimension qualifies only through interline
            // dimensions. That is exactly the case the other two factories skip, so such dimension
            // filters are still applied here.
            boolean isTarget = field.isMeasure() || isForInterline;
            if(!isTarget) { continue; }

            int dimIdx;
            if(filter instanceof DiscreteFilter)
            {
                if(!checkDiscreteFilter(field)) { continue; }
                // dimIdx is -1 when none of the collected dimensions is among the cuboid's
                // dimensions, for instance when the set is empty.
                dimIdx = searchCubeInterlineDimensionIndex(cubeInterlineDims, cuboid);
                AbstractRuntimeCubeFilter rtFilter = new MemberRuntimeFilter(field, (DiscreteFilter)filter, dimIdx);
                rtFilters.add(rtFilter);
            }
            else if(filter instanceof ContinuousFilter)
            {
                if(!checkContinuousFilter(field)) { continue; }
                // Continuous cube filters carry no dimension index. They are matched to an
                // aggregated field through isTargetField.
                AbstractRuntimeCubeFilter rtFilter = new AggregatedValueRuntimeFilter(field, (ContinuousFilter)filter);
                rtFilters.add(rtFilter);
            }
            else if(filter instanceof ContinuousDateFilter)
            {
                // Any ContinuousDateFilter that reaches the cube list aborts the whole build
                // rather than being skipped.
                throw new UnsupportedOperationException("Cube filter unsupport the type of ContinuousDate.");
            }
            else { throw new RuntimeException("Modify here."); }
        }

        return rtFilters;
    }

    ///////////////////////////////
    // 私有函数

    private static int searchCubeInterlineDimensionIndex(Set<AnalyticalField> cubeInterlineDims, Cuboid cuboid)
    {
        // Finds the first cuboid dimension, in cuboid order, that is in the set, or -1 if there is
        // none. For example, dimensions [A, B, C] with set {C, B} give 1.
        int dimIdx = -1;
        List<AnalyticalField> dfs = cuboid.getDimensionFields();
        for(int k = 0; k < dfs.size(); k++)
        {
            if(cubeInterlineDims.contains(dfs.get(k)))
            {
                dimIdx = k;
                break;
            }
        }

        return dimIdx;
    }

    ///////////////////////////////////
    // 辅助静态函数

    public static RuntimePushdownFilter createDiscreteRuntimePushdownFilter(AnalyticalField field, DiscreteFilter filter)
    {
        return new RuntimePushdownFilter(field, filter);
    }
    
    private static boolean checkDiscreteFilter(AnalyticalField field)
    {
        // Non-date fields always pass; a date field passes only when it has a part value.
        return (DataType.DATE != field.getDataType()) || (field.getPartValue() != null);
    }

    private static boolean checkContinuousFilter(AnalyticalField field)
    {
        // A number meta field passes outright. Otherwise only a measure with an aggregation
        // passes.
        if(DataType.NUMBER == field.getMetaField().getDataType()) { return true; }
        return (field.isMeasure()) && (field.getAggregation() != null);
    }

    private static boolean checkContinuousDateFilter(AnalyticalField field)
    {
        return DataType.DATE == field.getMetaField().getDataType();
    }

    private static boolean isForInterline(AnalyticalField field, IModelVisitor modelVisitor, Set<AnalyticalField> interest)
    {
        // A non-empty set marks the field as interline. When interest is given, the same
        // dimensions are added to it as a side effect for the caller to reuse.
        Set<AnalyticalField> cubeInterlineDims = modelVisitor.getCubeInterlineDimensions(field);
        boolean isForInterline = (!cubeInterlineDims.isEmpty());
        if(interest != null) { interest.addAll(cubeInterlineDims); }
        return isForInterline;
    }

    ////////////////////////////////////
    // 访问者接口

    /* 下推的运行时过滤器（标记用接口） */
    public interface IRuntimePushdownFilter { }

    /** 访问者接口 */
    public interface IModelVisitor
    {
        /** 获取过滤器数 */
        int getFilterCount();

        /** 获取指定过滤器的目标字段 */
        AnalyticalField getFilterField(int filterIndex);

        /** 获取指定过滤器 */
        AbstractAnalyticalFilter getFilter(int filterIndex);

        /** 检查是否包含了的跨体系计算 */
        boolean isContainsCubeInterlineCalculation();

        /** 获取给定字段的跨体系维度集合 */
        Set<AnalyticalField> getCubeInterlineDimensions(AnalyticalField field);
    }
}
