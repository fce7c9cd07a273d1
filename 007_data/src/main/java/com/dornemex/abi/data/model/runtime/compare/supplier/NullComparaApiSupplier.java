/*
 * Supplies the runtime parts of an "is null" comparison: the in-memory comparator, the SQL
 * condition builder, the value handler and the entity filter. The SQL builder and the value
 * handler both depend on the compare filter's raw data type and database type. The entity filter
 * starts as "is null" with no value. It is widened with an OR when the compare filter offers an
 * extra empty filter.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.NullSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.NullValueHandler;

/**
 * 为空、不为空运行时接口实现
 * 
 *
 */
public class NullComparaApiSupplier  extends AbstractComparatorRuntimeApiSupplier{

	@Override
	public IComparator getComparator() {
		return new IComparator.NullComparator();
	}

	@Override
	public SqlConditionBuilder getSqlCondition() {
		// The handler is built here only to ask whether empty strings must count as null for this
		// data type and database; that flag is all the builder receives.
		NullValueHandler valueHandler = new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
		return new NullSqlConditionBuilder(valueHandler.isNeedHandleEmptyString());
	}
	
	@Override
	protected String getDbConditionString() {
		return "is null";
	}

	@Override
	public IValueHandler getValueHandler() {
		return new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
	}

	@Override
	public IEntityFilter getFilterConstructor() {
		String filterName = getCompareFilter().getFilterName();
		SimpleEntityFilter left = new SimpleEntityFilter(filterName, getDbConditionString(), null);
		// The empty-or-not-exist filter is checked first, so it wins over the empty-string filter
		// when both are supported; with neither, the plain "is null" filter is returned on its
		// own.
		if (getCompareFilter().supportEmptyOrNotExistFilter()) {
			return new EntityFilterPair(left, "OR", getCompareFilter().getEmptyOrNotExistFilter());
		} else if (getCompareFilter().supportEmptyStrFilter()) {
			return new EntityFilterPair(left, "OR", getCompareFilter().getEmptyStrFilter());
		} else {
			return left;
		}
	}
}
