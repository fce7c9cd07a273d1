/*
 * Builds an is-not-null comparison that needs no runtime value. The SQL condition and the value
 * handler both come from a NullValueHandler keyed on the raw data type and the DB type. The entity
 * filter can also exclude empty strings.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.EntityFilterPair;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.NotNullSqlConditionBuilder;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.NullValueHandler;

public class NotNullCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotNullComparator();
    }

    /**
     * 对于空串是否需要处理:
     *  由数据类型和数据库类型决定
     */
    @Override
    public SqlConditionBuilder getSqlCondition() {
        // Built from the same two inputs as the handler getValueHandler returns, so both agree on
        // whether empty strings count as null.
        NullValueHandler valueHandler = new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
        return new NotNullSqlConditionBuilder(valueHandler.isNeedHandleEmptyString());
    }

    @Override
    public IValueHandler getValueHandler() {
        return new NullValueHandler(getCompareFilter().getRawDataType(), getCompareFilter().getDbType());
    }

    @Override
    protected String getDbConditionString() {
        return "is not null";
    }


    /**
     * 如果支持空串过滤,
     * 则需在 filter 中同时去掉空串
     */
    @Override
    public IEntityFilter getFilterConstructor() {
        String filterName = getCompareFilter().getFilterName();
        // The value is null because is not null takes no operand.
        SimpleEntityFilter left = new SimpleEntityFilter(filterName, getDbConditionString(), null);
        // This is decided by supportEmptyStrFilter, a different flag from the one the SQL side
        // reads through NullValueHandler. When it holds, the empty-string filter is joined with
        // AND.
        if (getCompareFilter().supportEmptyStrFilter()) {
            return new EntityFilterPair(left, "AND", getCompareFilter().getNotEmptyStrFilter());
        } else {
            return left;
        }
    }

}
