/*
 * Accepts BigDecimal values between the filter's floor and ceiling, both inclusive, and accepts
 * nulls only if the filter allows them; values of any other type are rejected.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;

import java.math.BigDecimal;

class ContinuousRuntimeFilter extends AbstractRuntimeDsFilter {

    public ContinuousRuntimeFilter(AnalyticalField field, ContinuousFilter filter) {
        super(field, filter);
    }

    @Override
    protected ContinuousFilter getFilter() {
        return ((ContinuousFilter)super.getFilter());
    }

    @Override
    public boolean isAccepted(Object value) throws AnalysisException {
        if(value == null){
            return getFilter().isContainNull();
        }
        else if(!(value instanceof BigDecimal)){
            return false;
        }
        
        BigDecimal v = (BigDecimal)value;
        // compareTo ignores scale, so 2.0 and 2.00 are equal here, and a value equal to either
        // bound passes.
        if (v.compareTo(getFilter().getFloor()) < 0) {
            return false;
        }
        if (v.compareTo(getFilter().getCeiling()) > 0) {
            return false;
        }
        
        return true;
    }

}
