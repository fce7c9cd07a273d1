/*
 * Base of the one-field filters: it stores the field and reports it as the filter's only
 * associated field, and subclasses decide when they accept every row.
 */
package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.util.HashSet;
import java.util.Set;

/**
 * A filter on the values of one field.
 */
public abstract class AbstractUnderDSFilter implements IPushdownFilter {

    private final DSFieldKey field;

    protected AbstractUnderDSFilter(DSFieldKey field) {
        this.field = field;
    }

    public DSFieldKey getField() {
        return field;
    }

    @Override
    public Set<DSFieldKey> getAssociatedFields() {
        // A new set is built on each call, so callers may change it freely.
        Set<DSFieldKey> fields = new HashSet<DSFieldKey>(1);
        fields.add(field);
        return fields;
    }

    /**
     * Whether the filter lets every row through, so that it restricts nothing.
     */
    public abstract boolean isAllAccepted();
}
