/*
 * Base of the items in a view tree; it holds only a fixed name, used by both fields and groups.
 */
package com.dornemex.abi.datasource.meta.view;

/**
 * An item of an entity's field view: a field or a group of fields.
 */
public abstract class AbstractDSViewItem {

    private final String name;

    protected AbstractDSViewItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
