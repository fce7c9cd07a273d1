/*
 * Names the ways a filter condition or parameter can get its value, and maps each mode to and from
 * the constant name kept in persisted models.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 过滤条件或参数的取值方式：常量、系统变量、宏变量。
 */
public enum ValueMode {
    Const,
    SystemVar,
    MacroVar;

    public String toPersistance() {
        return name();
    }

    /**
     * A missing attribute gives null, which the holders read as Const.
     */
    public static ValueMode fromPersistance(String name) throws ModelParseException {
        if (name == null) {
            return null;
        }
        // Enum.valueOf matches the exact, case-sensitive constant name, so any other text becomes
        // a ModelParseException that names it.
        try {
            return ValueMode.valueOf(name);
        }
        catch (Exception ex) {
            throw new ModelParseException("Unknown ValueMode: " + name);
        }
    }
}
