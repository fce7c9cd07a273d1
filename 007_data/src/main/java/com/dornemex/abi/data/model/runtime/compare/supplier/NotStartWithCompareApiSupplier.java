/*
 * Supplies the not-start-with comparator with the not like operator, which the inherited SQL
 * condition and entity filter use.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class NotStartWithCompareApiSupplier  extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotStartWithComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "not like";
    }


}
