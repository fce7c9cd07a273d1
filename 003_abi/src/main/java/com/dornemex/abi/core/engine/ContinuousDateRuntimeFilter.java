/*
 * Accepts Calendar values whose instant lies within a date filter's resolved range, and accepts
 * nulls only if the filter allows them.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;

import java.util.Calendar;

class ContinuousDateRuntimeFilter extends AbstractRuntimeDsFilter {

    private final long cachedFrom;
    private final long cachedTo;

    public ContinuousDateRuntimeFilter(AnalyticalField field, ContinuousDateFilter filter) {
        super(field, filter);
        // Resolves the relative bounds once, using the field's part value, so that isAccepted
        // compares only against the cached milliseconds. A missing bound becomes Long.MIN_VALUE or
        // Long.MAX_VALUE, which leaves that side open.
        filter.parseForBeforeRun(field != null ? field.getPartValue() : null);
        cachedFrom = filter.getRelativeFrom() != null && filter.getRelativeFrom().getDateMs() != null ? 
                filter.getRelativeFrom().getDateMs().longValue() : Long.MIN_VALUE;
        cachedTo = filter.getRelativeTo() != null && filter.getRelativeTo().getDateMs() != null ? 
                filter.getRelativeTo().getDateMs().longValue() : Long.MAX_VALUE;
    }

    @Override
    protected ContinuousDateFilter getFilter() {
        return ((ContinuousDateFilter)super.getFilter());
    }

    @Override
    public boolean isAccepted(Object value) throws AnalysisException {
        if(value == null){
            return getFilter().isContainNull();
        }
        else if(!(value instanceof Calendar)){
            return false;
        }
        
        long v = ((Calendar)value).getTime().getTime();
        // Both bounds are inclusive: with from 1000 and to 2000, a value of 2000 passes and 2001
        // fails.
        if (v < cachedFrom) {
            return false;
        }
        
        if (v > cachedTo) {
            return false;
        }
        
        return true;
    }

}
