/*
 * Base for comparison suppliers. From the shared CompareFilter's runtime value it builds a SQL
 * condition builder, positional DB parameters and an entity filter. Subclasses supply the
 * comparator and the operator text. setCompareFilter must run first, because the SQL,
 * value-handler and filter methods all dereference the filter.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.compare.IComapratorRuntimeApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.UnsupportSqlCondtionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;

import java.util.List;

public abstract class AbstractComparatorRuntimeApiSupplier implements IComapratorRuntimeApiSupplier {
    private CompareFilter compareFilter;


    public void setCompareFilter(CompareFilter compareFilter) {
        this.compareFilter = compareFilter;
    }

    CompareFilter getCompareFilter() {
        return compareFilter;
    }


    @Override
    public SqlConditionBuilder getSqlCondition() {
        // A null runtime value gets an UnsupportSqlCondtionBuilder; any other value gets a builder
        // holding this class's operator text.
        if (getCompareFilter().getRuntimeComparedValue() == null) {
            return new UnsupportSqlCondtionBuilder(false);
        }
        return new SqlConditionBuilder(getDbConditionString());
    }

    /**
     * Empty by default; subclasses override it to set the operator that both getSqlCondition and
     * getFilterConstructor use.
     */
    protected String getDbConditionString() {
        return "";
    }

    @Override
    public IValueHandler getValueHandler() {
        return getCompareFilter().getPrimaryDataValueHandler();
    }

    @Override
    public void collectDbFilterValue(List<Object> filterParams) {
        Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
        // If the handler maps the value to null, no parameter is appended.
        Object filterValue = getValueHandler().toDbFilterValue(runtimeComparedValue);
        if (null != filterValue) {
            filterParams.add(filterValue);
        }
    }

    @Override
    public IEntityFilter getFilterConstructor() {
        Object runtimeComparedValue = getCompareFilter().getRuntimeComparedValue();
        // Uses the cloud entity conversion, which is separate from the DB conversion used for
        // parameters.
        Object filterValue = getValueHandler().toCloudEntityFilterValue(runtimeComparedValue);
        return new SimpleEntityFilter(getCompareFilter().getFilterName(), getDbConditionString(), filterValue);
    }
}
