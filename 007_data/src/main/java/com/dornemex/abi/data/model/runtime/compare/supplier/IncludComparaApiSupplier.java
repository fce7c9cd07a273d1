/*
 * Supplies the include comparator and the like operator, which the inherited SQL condition and
 * entity filter code share.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class IncludComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.IncludeComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "like";
    }

}
