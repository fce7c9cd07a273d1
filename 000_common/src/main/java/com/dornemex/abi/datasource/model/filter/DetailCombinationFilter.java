/*
 * Stores the fields and the allowed value tuples, where position i of a tuple holds the value for
 * fields[i]. For example, fields [A.x, A.y] with item ["1", "b"] keep the rows where x is 1 and y
 * is b.
 */
package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the rows whose values of the fields form one of the given combinations; each item lists
 * one value per field, in the order of the fields.
 */
public class DetailCombinationFilter implements IPushdownFilter {

    private final List<DSFieldKey> fields;

    private final Set<List<String>> items;

    public DetailCombinationFilter(List<DSFieldKey> fields, Set<List<String>> items) {
        this.fields = fields;
        this.items = items;
    }

    public List<DSFieldKey> getFields() {
        return fields;
    }

    public Set<List<String>> getItems() {
        return items;
    }

    @Override
    public Set<DSFieldKey> getAssociatedFields() {
        // Returned as a set, so a field listed twice is reported once.
        return new HashSet<DSFieldKey>(fields);
    }
}
