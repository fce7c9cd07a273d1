/*
 * Supplies the equality comparator and the = operator, which the inherited SQL condition and
 * entity filter both use.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class EqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.EqualComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "=";
    }

}
