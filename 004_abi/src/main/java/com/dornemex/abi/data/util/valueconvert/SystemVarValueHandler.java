/*
 * Looks up the system variable named by the original value in the stored user context. A scalar
 * value is converted through the data-type delegate, and each element of a collection value is
 * converted into a set.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.util.LogUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 系统变量
 *
 */
public class SystemVarValueHandler extends ValueHandlerAdapter {
    private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate;
    private UserContext userContext;

    public SystemVarValueHandler(UserContext userContext,
                                 PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate) {
        this.userContext = userContext;
        this.primaryDataValueHandlerDelegate = primaryDataValueHandlerDelegate;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        String varValue = String.valueOf(originalValue);
        // The text must exactly match a SystemVarType constant name, or valueOf throws
        // IllegalArgumentException; a null input becomes the text null and fails the same way.
        SystemVarType varType = SystemVarType.valueOf(varValue);
        Object realValue = userContext.getSystemVar(varType);
        // The variable's type, not the shape of the value, decides set versus scalar; a collection
        // type's value is cast to Collection in convertToSets.
        if (varType.isCollectionType()) {
            return convertToSets(realValue);
        } else {
            return primaryDataValueHandlerDelegate.toRuntimeValue(realValue);
        }
    }

    private Object convertToSets(Object realValue) {
        // A missing value gives an immutable empty set. Elements that fail conversion are logged
        // and dropped, and elements that convert to equal values collapse into one.
        if (null == realValue) {
            return Collections.emptySet();
        }
        @SuppressWarnings("unchecked")
        Collection<Object> collection = (Collection<Object>) realValue;
        Set<Object> newSets = new HashSet<>();
        for (Object obj : collection) {
            try {
                newSets.add(primaryDataValueHandlerDelegate.toRuntimeValue(obj));
            } catch (Exception e) {
                LogUtil.info("to runtime value error,type not match,originalValue:" + String.valueOf(obj));
            }
        }
        return newSets;
    }
}
