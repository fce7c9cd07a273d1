/*
 * Groups field items under a name and display name; because its members are DSMetaFieldItem, a
 * group can't hold another group.
 */
package com.dornemex.abi.datasource.meta.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of fields in a field view.
 */
public class DSMetaFieldGroup extends AbstractDSViewItem {

    private final String displayName;

    private final List<DSMetaFieldItem> fields = new ArrayList<DSMetaFieldItem>();

    public DSMetaFieldGroup(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<DSMetaFieldItem> getFields() {
        return fields;
    }

    /**
     * Appends in order and keeps duplicates.
     */
    public void addField(DSMetaFieldItem field) {
        fields.add(field);
    }
}
