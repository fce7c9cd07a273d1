/*
 * Supplies the end-with comparator and the like operator, which the inherited SQL condition and
 * entity filter both use.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class EndWithComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.EndWithComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "like";
    }
}
