/*
 * Describes one table read from a data source. The class is generic over the field type, so it can
 * hold Field or another AbstractField subclass, and fields keep the order in which they were
 * added.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.data.domain.source.db.AbstractField;

import java.util.ArrayList;
import java.util.List;

/**
 * 从数据源读到的一张表的结构：名称、显示名、所属数据源以及按列顺序排列的字段。
 */
public class Table<T extends AbstractField> {

    private String name;

    private String displayName;

    private String source;

    private List<T> fields = new ArrayList<T>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the live list, so adding to it directly has the same effect as addField.
     */
    public List<T> getFields() {
        return fields;
    }

    public void addField(T field) {
        fields.add(field);
    }

    /**
     * 按列顺序的字段名称
     */
    public List<String> getFieldNames() {
        // Builds a new list on each call; an unnamed field contributes a null entry.
        List<String> names = new ArrayList<String>(fields.size());
        for (T field : fields) {
            names.add(field.getName());
        }
        return names;
    }
}
