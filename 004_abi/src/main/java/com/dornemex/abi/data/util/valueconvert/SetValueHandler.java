/*
 * Parses JSON array text into a set and converts each element through the data-type delegate,
 * dropping any element that fails.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.dornemex.abi.util.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 集合类型数据处理器
 *
 */
public class SetValueHandler extends ValueHandlerAdapter {
    private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate;
    private GsonBuilder gsonBuilder = new GsonBuilder();

    public SetValueHandler(PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate) {
        this.primaryDataValueHandlerDelegate = primaryDataValueHandlerDelegate;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object toRuntimeValue(Object originalValue) {
        // Null gives an immutable empty set; any other input gets a new HashSet, which stays empty
        // when parsing fails or the array is empty.
        if (null == originalValue) {
            return Collections.emptySet();
        }
        Set<Object> newSets = new HashSet<>();
        Set collection = null;
        try {
            // BIG_DECIMAL makes JSON numbers arrive as BigDecimal instead of Double, so [3, 3.0,
            // 7] keeps 3 and 3.0 as distinct values before conversion.
            gsonBuilder.setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL);
            collection = gsonBuilder.create().fromJson(originalValue.toString(), Set.class);
        } catch (Exception e) {
            // Malformed or non-array text is only logged at info level, which leaves collection
            // null.
            LogUtil.info("to runtime value error,type not match,originalValue:" + String.valueOf(originalValue));
        }
        if (collection != null && !collection.isEmpty()) {
            for (Object obj : collection) {
                try {
                    // An element that fails conversion is logged and skipped, so the result can be
                    // smaller than the input array.
                    newSets.add(primaryDataValueHandlerDelegate.toRuntimeValue(obj));
                } catch (Exception ex) {
                    LogUtil.info("to runtime value error,type not match,originalValue:" + String.valueOf(obj));
                }
            }
        }
        return newSets;
    }

}
