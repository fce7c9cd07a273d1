/*
 * Resolves a macro variable id to its current values for the stored user context and converts each
 * value through the data-type delegate. The result is an empty set when the lookup fails or finds
 * nothing. It is a set when the variable is multi-valued or has several values, and a single
 * converted value otherwise.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.macro.IMacroVarProvider;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 宏变量值处理器
 *
 */
public class MacroVarValueHandler extends ValueHandlerAdapter {
    private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate;
    private IMacroVarProvider macroVarComparator;
    private UserContext userContext;

    public MacroVarValueHandler(IMacroVarProvider macroVarComparator,
                                PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate,
                                UserContext userContext) {
        this.macroVarComparator = macroVarComparator;
        this.primaryDataValueHandlerDelegate = primaryDataValueHandlerDelegate;
        this.userContext = userContext;
    }

    /**
     * @param originalValue 这里是变量 id
     */
    @Override
    public Object toRuntimeValue(Object originalValue) {
        // The original value must be a String id; any other type fails with ClassCastException.
        String id = (String) originalValue;

        Set<Object> macroValues = new HashSet<>();
        try {
            macroValues = macroVarComparator.getMacroValue(id, userContext);
        } catch (AbstractMacroException e) {
            // A macro lookup failure is treated as having no value instead of being propagated.
            return Collections.emptySet();
        }
        if (macroValues.isEmpty()) {
            return Collections.emptySet();
        }

        // Either condition gives a set. For example, one value of a multi-value macro still
        // returns a one-element set, while one value of a single-value macro returns the bare
        // converted value below.
        if (macroVarComparator.isMultiValue(id, userContext) || macroValues.size() > 1) {
            Set<Object> set = new HashSet<>(macroValues.size());
            for (Object macroValue : macroValues) {
                set.add(primaryDataValueHandlerDelegate.toRuntimeValue(macroValue));
            }
            return set;
        }

        Iterator<Object> iterator = macroValues.iterator();
        return primaryDataValueHandlerDelegate.toRuntimeValue(iterator.next());
    }

}
