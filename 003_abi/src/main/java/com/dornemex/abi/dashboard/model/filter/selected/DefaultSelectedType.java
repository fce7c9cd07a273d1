/*
 * Maps each default-selection kind to the class that holds its data, and converts kinds to and
 * from names for XML and JSON.
 */
package com.dornemex.abi.dashboard.model.filter.selected;

public enum DefaultSelectedType {
    /** 按照索引 */
    ByIndex(DefaultSelectedByIndex.class),

    /** 按照标记 */
    ByVariant(DefaultSelectedByVariant.class),

    /** 指定值 */
    ByAppointed(DefaultSelectedByAppointed.class);

    DefaultSelectedType(Class<? extends AbstractDefaultSelected> clazz) {
        this._class = clazz;
    }

    private Class<? extends AbstractDefaultSelected> _class;
    
    public Class<? extends AbstractDefaultSelected> getDefaultSelectedClass() {
        return this._class;
    }

    /**
     * The XML and JSON names are both the constant's own name, e.g. ByVariant, so renaming a
     * constant changes stored data and stops existing documents from mapping to it.
     */
    public String toPersistance() {
        return this.name();
    }
    
    /**
     * @return {@code null} if not found
     */
    public static DefaultSelectedType fromPersistance(String name) {
        // Any exception from valueOf, including the one for a null name, is turned into null.
        try {
            return valueOf(name);
        } catch (Exception ex) {
            return null;
        }
    }

    public String toJsonTypeName() {
        return this.name();
    }

    /**
     * @throws IllegalArgumentException if not found
     */
    public static DefaultSelectedType fromJsonTypeName(String name) {
        return valueOf(name);
    }
}
