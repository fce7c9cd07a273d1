/*
 * Supplies the values of one macro key for a user and reports whether that key can yield several
 * values.
 */
package com.dornemex.abi.data.domain.macro;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.Set;

public interface IMacroVarProvider {

    boolean isMultiValue(String macroKey, UserContext userContext);

    Set<Object> getMacroValue(String macroKey, UserContext userContext) throws AbstractMacroException;
}
