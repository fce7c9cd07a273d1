/*
 * Supplies the less-or-equal comparator with the <= operator, which the inherited SQL condition
 * and entity filter both apply.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.IComparator;

public class LessEqualComparaApiSupplier extends AbstractComparatorRuntimeApiSupplier {

    @Override
    public IComparator getComparator() {
        return new IComparator.LessEqualComparator();
    }

    @Override
    protected String getDbConditionString() {
        return "<=";
    }

}
