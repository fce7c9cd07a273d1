/*
 * Supplies the greater-than comparator with the > operator, used by the inherited SQL condition
 * and entity filter building.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class GreaterComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.GreaterComparator();
    }

    @Override
    protected String getDbConditionString() {
        return ">";
    }
}
