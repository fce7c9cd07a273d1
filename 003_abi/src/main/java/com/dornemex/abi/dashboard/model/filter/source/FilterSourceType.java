/*
 * Maps each filter-source kind to its data class, and converts kinds to and from persisted and
 * JSON names, which are both the constant name.
 */
package com.dornemex.abi.dashboard.model.filter.source;

public enum FilterSourceType {

    /** 穿透可视化小部件 */
    VisualWidget(FilterSourceFromVisualWidget.class),

    /** 自定义项 */
    CustomList(FilterSourceFromCustomList.class);

    FilterSourceType(Class<? extends AbstractFilterSource> clazz) {
        this._class = clazz;
    }

    private Class<? extends AbstractFilterSource> _class;

    public Class<? extends AbstractFilterSource> getFilterSourceClass() {
        return this._class;
    }

    public String toPersistance() {
        return this.name();
    }

    /**
     * @return {@code null} if not found
     */
    public static FilterSourceType fromPersistance(String name) {
        // A null or unknown name, e.g. "Chart", makes valueOf throw; the catch turns that into
        // null, which AbstractFilterSource.createFromXml passes on to its caller.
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
    public static FilterSourceType fromJsonTypeName(String name) {
        return valueOf(name);
    }
}
