/*
 * Maps each filter compare operation to the supplier class that implements it, and creates a fresh
 * supplier object on request. The table is filled once in the static initializer and only read
 * afterwards. select looks up the operation, instantiates the class through its no-argument
 * constructor, and wraps every failure in a RuntimeException. Callers therefore get a new,
 * unshared supplier on each call.
 */
package com.dornemex.abi.data.model.runtime.compare;

import com.dornemex.abi.data.model.designtime.FilterItem.CompareOp;
import com.dornemex.abi.data.model.runtime.compare.supplier.CustomSystemVarCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.EndWithComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.EqualComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.GreaterComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.GreaterEqualComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.InComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.IncludComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.LessComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.LessEqualComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotEndWithCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotEqualComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotInComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotIncludeCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotNullCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NotStartWithCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.NullComparaApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.RelativDateComparatorApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.StartWithCompareApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.supplier.VariateCompareApiSuppiler;

import java.util.HashMap;
import java.util.Map;

public class ComparatorRuntimeApiSupplierFactory {

    /**
     * Keys are compare operations and values are classes rather than instances, so no supplier
     * state is shared between calls. An operation missing from this table cannot be selected.
     */
    private static Map<CompareOp, Class<? extends IComapratorRuntimeApiSupplier>> supplierMap = new HashMap<>();
    
    static {
        supplierMap.put(CompareOp.EQUAL, EqualComparaApiSupplier.class);
        supplierMap.put(CompareOp.NOT_EQUAL, NotEqualComparaApiSupplier.class);
        supplierMap.put(CompareOp.LESS, LessComparaApiSupplier.class);
        supplierMap.put(CompareOp.LESS_EQUAL, LessEqualComparaApiSupplier.class);
        supplierMap.put(CompareOp.GREATER, GreaterComparaApiSupplier.class);
        supplierMap.put(CompareOp.GREATER_EQUAL, GreaterEqualComparaApiSupplier.class);
        supplierMap.put(CompareOp.END_WITH, EndWithComparaApiSupplier.class);
        supplierMap.put(CompareOp.START_WITH, StartWithCompareApiSupplier.class);
        supplierMap.put(CompareOp.NOT_END_WITH, NotEndWithCompareApiSupplier.class);
        supplierMap.put(CompareOp.NOT_START_WITH, NotStartWithCompareApiSupplier.class);
        supplierMap.put(CompareOp.INCLUDE, IncludComparaApiSupplier.class);
        supplierMap.put(CompareOp.NOT_INCLUDE, NotIncludeCompareApiSupplier.class);        
        supplierMap.put(CompareOp.NULL, NullComparaApiSupplier.class);
        supplierMap.put(CompareOp.NOT_NULL, NotNullCompareApiSupplier.class);
        supplierMap.put(CompareOp.IN, InComparaApiSupplier.class);
        supplierMap.put(CompareOp.NOT_IN, NotInComparaApiSupplier.class);
        supplierMap.put(CompareOp.RELATIVE_DATE_RANGE, RelativDateComparatorApiSupplier.class);
       
        supplierMap.put(CompareOp.VARIABALE_MATCH, VariateCompareApiSuppiler.class);
        supplierMap.put(CompareOp.CUSTOM_VARIABALE_MATCH, CustomSystemVarCompareApiSupplier.class);
        
    }

    /**
     * Returns a new supplier for compareOp; for example, NOT_IN yields a new
     * NotInComparaApiSupplier. An unmapped operation, or a class whose construction fails, ends in
     * a RuntimeException whose message starts with "create instance error:".
     */
    public static IComapratorRuntimeApiSupplier select(CompareOp compareOp) {

        Class<? extends IComapratorRuntimeApiSupplier> clazz = supplierMap.get(compareOp);
        try {
            // This exception is thrown inside the try, so the catch below rewraps it. The caller
            // sees "create instance error:Class is null" with the "can not found class impl"
            // exception as its cause. A null compareOp also ends up here: HashMap returns null for
            // a null key, then toString throws a NullPointerException, which is wrapped the same
            // way.
            if (null == clazz) {
                throw new RuntimeException("can not found class impl:" + compareOp.toString());
            }
            // Class.newInstance needs an accessible no-argument constructor; any exception it
            // raises is caught below.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("create instance error:"
                    + (clazz == null ? "Class is null" : clazz.getSimpleName()), e);
        }

    }
}
