/*
 * Maps legend ordering modes to and from their persisted lowercase names; parsing ignores case and
 * rejects unknown text with PersistentModelParseException.
 */
package com.dornemex.abi.core.model.analysis.common.pie;

import com.dornemex.abi.core.exception.PersistentModelParseException;

/**
 * 图例排序方式：自动、按值、按名称
 */
public enum LegendOrderMode {
    AUTO, VALUE, NAME;

    public String toPersistance() {
        return this.name().toLowerCase();
    }

    public static LegendOrderMode fromPersistance(String name) throws PersistentModelParseException {
        for (LegendOrderMode mode : values()) {
            // For example "Value" returns VALUE; a null name matches nothing and reaches the
            // exception.
            if (mode.toPersistance().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        throw new PersistentModelParseException("Unknown LegendOrderMode: " + name);
    }
}
