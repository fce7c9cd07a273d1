/*
 * Handles set membership like its parent, but returns a value handler built from the whole
 * CompareFilter instead of the primary data handler.
 */
package com.dornemex.abi.data.model.runtime.compare.supplier;

import com.dornemex.abi.data.model.runtime.compare.valueconvert.CustomSystemVarValueHandler;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;

public class CustomSystemVarCompareApiSupplier extends InComparaApiSupplier {
    @Override
    public IValueHandler getValueHandler() {
        return new CustomSystemVarValueHandler(getCompareFilter());
    }
}
