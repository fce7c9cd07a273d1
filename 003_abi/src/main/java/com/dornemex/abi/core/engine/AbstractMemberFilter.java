/*
 * Base for runtime cube filters that accept or reject a whole dimension key; subclasses decide in
 * isAccepted, which may fail with AnalysisException.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

/** 维度成员过滤器：按立方体单元的维度键判断是否保留 */
abstract class AbstractMemberFilter extends AbstractRuntimeCubeFilter
{
    protected AbstractMemberFilter(AnalyticalField field, AbstractAnalyticalFilter filter)
    {
        super(field, filter);
    }

    public abstract boolean isAccepted(CompositeKey dimKey) throws AnalysisException;
}
