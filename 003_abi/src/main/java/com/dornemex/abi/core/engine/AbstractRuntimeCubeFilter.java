/*
 * Only a common type for cube-side runtime filters; the constructor just passes the field and the
 * analytical filter on.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

/** 立方体运行时过滤器：作用于聚合后的维度成员或聚合值 */
public abstract class AbstractRuntimeCubeFilter extends AbstractRuntimeFilter
{
    protected AbstractRuntimeCubeFilter(AnalyticalField field, AbstractAnalyticalFilter filter)
    {
        super(field, filter);
    }
}
