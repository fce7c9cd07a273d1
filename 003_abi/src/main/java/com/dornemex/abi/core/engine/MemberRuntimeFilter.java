/*
 * Applies a discrete filter to one dimension of a composite key: isAccepted takes the member at
 * the configured dimension index and hands it to a DiscreteRuntimeFilter built from the same field
 * and filter.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;

/**
 * 数据成员筛选器的实现类。
 *
 */
class MemberRuntimeFilter extends AbstractMemberFilter {

    private int _dimIdx;
    private DiscreteRuntimeFilter _impl;
    
    public MemberRuntimeFilter(AnalyticalField field, DiscreteFilter filter, int dimIdx) {
        super(field, filter);
        _dimIdx = dimIdx;
        _impl = new DiscreteRuntimeFilter(field, filter);
    }

    @Override
    public boolean isAccepted(CompositeKey dimKey) throws AnalysisException
    {
        Object value = dimKey.getMember(_dimIdx);
        return _impl.isAccepted(value);
    }

}
