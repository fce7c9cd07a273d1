/*
 * Supplies the not-end-with comparator and the not like operator, which the inherited SQL
 * condition and entity filter use.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class NotEndWithCompareApiSupplier  extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.NotEndWithComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "not like";
    }

}
