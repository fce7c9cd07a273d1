/*
 * Rewrites macro keys that sit outside condition segments by swapping each key in the SQL text for
 * a literal built from the key's values for the current user. The registered macro executor finds
 * the keys and resolves their values, and toLiteral turns each value set into comma-joined SQL
 * literals.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.macro.IMacroExecutor;
import com.dornemex.abi.data.domain.macro.RuntimeMacroRegister;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.Set;

/**
 * 处理条件片段之外（如查询列、函数参数中）的宏：每个宏换成其值的字面量，多个值以逗号相连，无值时为 NULL
 */
public class UnhandledMacroHandler {

    /**
     * The SQL comes back unchanged when no executor is registered or the executor finds no macro
     * in it.
     */
    public String handleSQL(String sql, UserContext userContext) throws AbstractMacroException {
        IMacroExecutor macroExecutor = RuntimeMacroRegister.getMacroExecutor();
        if (macroExecutor == null || !macroExecutor.containsMacro(sql)) {
            return sql;
        }
        for (String macroKey : macroExecutor.getMacroKeys(sql)) {
            Set<Object> values = macroExecutor.getMacroValues(macroKey, userContext);
            // String.replace swaps every occurrence of the key, so a key used twice gets the same
            // literal at both places.
            sql = sql.replace(macroKey, toLiteral(values));
        }
        return sql;
    }

    /**
     * Numbers are written as is, null items as NULL, and anything else as its toString in single
     * quotes with inner quotes doubled; for example, values 3, O'Neil and null give "3, 'O''Neil',
     * NULL". The item order is the Set's own iteration order.
     */
    private static String toLiteral(Set<Object> values) {
        if (values == null || values.isEmpty()) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (value == null) {
                sb.append("NULL");
            } else if (value instanceof Number) {
                sb.append(value);
            } else {
                sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }
}
