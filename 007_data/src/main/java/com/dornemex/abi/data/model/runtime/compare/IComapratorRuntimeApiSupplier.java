/*
 * Bundles, for one compare operation, the runtime pieces needed to evaluate a filter: an in-memory
 * comparator, a SQL condition builder, a value handler and an entity-filter node.
 */
package com.dornemex.abi.data.model.runtime.compare;

import com.dornemex.abi.data.model.runtime.IComparator;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.sqlcondition.SqlConditionBuilder;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;

import java.util.List;

/**
 * 条件基础处理器提供者
 * 
 */
public interface IComapratorRuntimeApiSupplier {

    IComparator getComparator();

    SqlConditionBuilder getSqlCondition();

    IValueHandler getValueHandler();

    /**
     * Receives the caller's list of prepared-statement values for this condition.
     */
    void collectDbFilterValue(List<Object> prepareValues);

    IEntityFilter getFilterConstructor();
}
