/*
 * Pairs a rowid field with the measure fields that DSMeta.fixEliminations counts once per rowid.
 * The associated list keeps insertion order and holds no duplicates, and equality depends on both
 * the id and that order.
 */
package com.dornemex.abi.datasource.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Values of the associated fields (full names) that repeat with the rows of a join are counted
 * once per value of the id field.
 */
public class DSElimination {

    private String idField;

    private final List<String> associatedFields = new ArrayList<String>();

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public List<String> getAssociatedFields() {
        return associatedFields;
    }

    /**
     * Appends only names not yet present and keeps their first order; a null collection adds
     * nothing. Given [a, b] and then [b, c], the list becomes [a, b, c].
     */
    public void addAssociatedFields(Collection<String> fields) {
        if (fields != null) {
            for (String field : fields) {
                if (!associatedFields.contains(field)) {
                    associatedFields.add(field);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        return (idField == null ? 0 : idField.hashCode()) * 31 + associatedFields.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DSElimination)) {
            return false;
        }
        DSElimination other = (DSElimination) obj;
        // The same names in a different order make two eliminations unequal.
        return (idField == null ? other.idField == null : idField.equals(other.idField))
                && associatedFields.equals(other.associatedFields);
    }
}
