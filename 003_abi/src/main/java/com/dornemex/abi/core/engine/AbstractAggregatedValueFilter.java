/*
 * Base for runtime cube filters on aggregated values: subclasses decide which field is targeted
 * and whether a value is accepted, and construction passes the field and filter up.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

abstract class AbstractAggregatedValueFilter extends AbstractRuntimeCubeFilter {
	
	protected AbstractAggregatedValueFilter(AnalyticalField field, AbstractAnalyticalFilter filter) {
		super(field, filter);
	}

	public abstract boolean isTargetField(AnalyticalField field);
	
	public abstract boolean isAccepted(Object value);

}
