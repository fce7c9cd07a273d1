/*
 * Supplies the runtime parts for comparing a field with a relative date range. The runtime
 * compared value is a RuntimeRelativeDateRange. The value handler turns it into database
 * parameters. The entity filter turns it into a half-open interval from the calendar start
 * (inclusive) to the open calendar end (exclusive). The value handler is chosen from the source's
 * database type: Kylin and ClickHouse get their own handlers, which also receive the runtime
 * property, and every other source gets the generic handler.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.RelativDateSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.valueconvert.ClickhouseRelativeDateValueHandler;
import com.dornemex.abi.data.model.runtime.compare.valueconvert.KylinRelativeDateValueHandler;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.util.valueconvert.RelativeDateValueHandler;

import java.util.List;

public class RelativDateComparatorApiSupplier extends AbstractComparatorRuntimeApiSupplier{

	@Override
	public IComparator getComparator() {
		return new IComparator.RelativeDateRangeComparator();
	}

	@Override
	public SqlConditionBuilder getSqlCondition() {
		return new RelativDateSqlConditionBuilder();
	}

	@Override
	public IValueHandler getValueHandler() {
		// Only a DBSource of type Kylin or ClickHouse gets a specialised handler; other database
		// types, and sources that are not a DBSource, fall through to the handler built from the
		// data type alone.
		AbstractSource source = getCompareFilter().getRuntimeEntity().getSource();
	    if(source instanceof DBSource) {
	    	DBSource.DBType dbType = ((DBSource) source).getDbType();
	    	if(DBSource.DBType.KYLIN == dbType) {
	    		return new KylinRelativeDateValueHandler(getCompareFilter().getDataType(), getCompareFilter().getRuntimeProperty().getProperty());
	    	}else if(DBSource.DBType.CLICKHOUSE == dbType) {
	    		return new ClickhouseRelativeDateValueHandler(getCompareFilter().getDataType(), getCompareFilter().getRuntimeProperty().getProperty());
	    	}
	    }
		return new RelativeDateValueHandler(getCompareFilter().getDataType());
	}

	@Override
	public void collectDbFilterValue(List<Object> filterParams) {
		Object runtimeValue = getCompareFilter().getRuntimeComparedValue();
		// The handler's result is cast to a List, so it must return one for a relative date range,
		// or a ClassCastException follows; each element is appended in list order, so the list
		// alone decides how many parameters this condition contributes.
		List<?> compareDbValue = (List<?>) getValueHandler().toDbFilterValue(runtimeValue);
		filterParams.addAll(compareDbValue);
	}

	@Override
	public IEntityFilter getFilterConstructor() {
		CompareFilter compareFilter = getCompareFilter();
		// The cast requires the runtime compared value to be a RuntimeRelativeDateRange; any other
		// type throws ClassCastException before a filter is built.
		RuntimeRelativeDateRange r = (RuntimeRelativeDateRange) compareFilter.getRuntimeComparedValue();
		PrimaryDataValueHandlerDelegate primaryDataValueHandler = getCompareFilter().getPrimaryDataValueHandler();
		String filterName = compareFilter.getFilterName();
		
		//大于等于开始
		SimpleEntityFilter left = new SimpleEntityFilter(filterName, ">=", primaryDataValueHandler.toCloudEntityFilterValue(r.getCalendarStart()));
		//小于结束
		SimpleEntityFilter right = new SimpleEntityFilter(filterName, "<", primaryDataValueHandler.toCloudEntityFilterValue(r.getCalendarEndOpenInterval()));
		
		// Both bounds must hold. For example, a range whose calendar start is the 1st and whose
		// open end is the 8th matches values from the 1st up to, but not including, the 8th.
		return new EntityFilterPair(left, "AND", right);
	}
}
