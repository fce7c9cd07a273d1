/*
 * Sort direction, stored by constant name; toPersistance and fromPersistance round-trip through
 * name() and valueOf.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.exception.PersistentModelParseException;

public enum Order {
    ASC,
    DESC,
    ;

    public String toPersistance() {
        return this.name();
    }

    /**
     * Null or unknown names are rethrown as PersistentModelParseException.
     */
    public static Order fromPersistance(String name) throws PersistentModelParseException {
        try {
            return Order.valueOf(name);
        } catch (Exception ex) {
            throw new PersistentModelParseException("Unknown Order: " + name);
        }
    }
}
