/*
 * Names a field by entity and property, and parses or builds the dotted full name. Equality and
 * hashing use only the full name, so keys behave as map and set entries wherever their full names
 * match.
 */
package com.dornemex.abi.datasource.meta;

/**
 * A field of a data source: its entity and property. The full name is "entity.property", or the
 * property alone for a field without entity.
 */
public class DSFieldKey {

    private final String entityName;

    private final String propertyName;

    public DSFieldKey(String entityName, String propertyName) {
        this.entityName = entityName;
        this.propertyName = propertyName;
    }

    /**
     * A key from a full name; a name without '.' is a property without entity.
     */
    public DSFieldKey(String fullName) {
        // Splits at the first dot only, so "a.b.c" gives entity "a" and property "b.c", and
        // toFullName rebuilds "a.b.c". A null name throws NullPointerException.
        int dot = fullName.indexOf('.');
        if (dot < 0) {
            this.entityName = null;
            this.propertyName = fullName;
        } else {
            this.entityName = fullName.substring(0, dot);
            this.propertyName = fullName.substring(dot + 1);
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String toFullName() {
        return entityName == null ? propertyName : entityName + "." + propertyName;
    }

    @Override
    public int hashCode() {
        return toFullName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Keys split differently but with the same full name are equal, for example (null, "x.y")
        // and ("x", "y").
        return obj instanceof DSFieldKey && toFullName().equals(((DSFieldKey) obj).toFullName());
    }

    @Override
    public String toString() {
        return toFullName();
    }
}
