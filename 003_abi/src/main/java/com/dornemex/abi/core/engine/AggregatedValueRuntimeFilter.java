/*
 * Accepts or rejects aggregated values of one target field against a ContinuousFilter's floor and
 * ceiling, with null values decided by the filter's null flag.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;

import java.math.BigDecimal;

/** 基于聚合数值判断的运行期过滤器 */
class AggregatedValueRuntimeFilter extends AbstractAggregatedValueFilter
{
	public AggregatedValueRuntimeFilter(AnalyticalField field, ContinuousFilter filter) 
	{
		super(field, filter);
	}
	
	@Override
	protected ContinuousFilter getFilter() { return (ContinuousFilter)super.getFilter(); }
	
	////////////////////
	
	/** 检查给定字段是否为本过滤器的目标字段 */
	@Override
	public boolean isTargetField(AnalyticalField aggregatedField) 
	{
	    return getField().isSame(aggregatedField);
	}
	
	/** 过滤器是否接受或忽略指定的聚合值 */
	@Override
	public boolean isAccepted(Object value)
	{
		// A null aggregate is accepted only when the filter includes null.
		if(value == null)
		{
			return getFilter().isContainNull();
		}
		
		if(value instanceof BigDecimal)
		{
			BigDecimal aggregatedValue = (BigDecimal)value;
    		// Both bounds are inclusive, and a null bound leaves that side open. With floor 10 and
    		// ceiling 20, the values 10 and 20 pass but 9.5 fails. compareTo ignores scale, so
    		// 10.00 counts as equal to 10.
    		if((getFilter().getFloor() != null) && (aggregatedValue.compareTo(getFilter().getFloor()) < 0))
    		{
    			return false;
    		}
    		if((getFilter().getCeiling() != null) && (aggregatedValue.compareTo(getFilter().getCeiling()) > 0))
    		{
    			return false;
    		}
			
			return true;
		}
		
		// Values of any other type, such as Integer, throw instead of being compared.
		throw new RuntimeException("Something must be wrong.");
	}
}
