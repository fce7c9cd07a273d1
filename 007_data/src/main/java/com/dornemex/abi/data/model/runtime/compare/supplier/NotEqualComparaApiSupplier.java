/*
 * Supplies the not-equal comparator and the != operator. Unlike the base class, its SQL condition
 * does not look at the runtime value and always uses NotEqualSqlConditionBuilder.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.NotEqualSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;

/**
 * 不等于: filter 中同时匹配 null 值
 * */
public class NotEqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotEqualComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "!=";
    }

    @Override
    public SqlConditionBuilder getSqlCondition() {
        // There is no null check here, so a null runtime value still gets a not-equal builder
        // instead of the unsupported one.
        return new NotEqualSqlConditionBuilder();
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
        Object filterValue = getValueHandler().toCloudEntityFilterValue(runtimeComparedValue);
        IEntityFilter entityFilter = new SimpleEntityFilter(getCompareFilter().getFilterName(), getDbConditionString(), filterValue);
        String filterName = getCompareFilter().getFilterName();
        SimpleEntityFilter simpleEntityFilter = new SimpleEntityFilter(filterName, "is null", null);
        // The != filter is the left side, joined with lowercase or. The is null side carries a
        // null value, because that operator takes no operand.
        return new EntityFilterPair(entityFilter, "or", simpleEntityFilter);
    }
}
