package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

/**
 * Negated contains. It shares "not like" with the not-start-with and not-end-with suppliers.
 */
public class NotIncludeCompareApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotIncludeComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "not like";
    }

}
