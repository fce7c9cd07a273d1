/*
 * Holds nothing beyond the name from AbstractDSViewItem.
 */
package com.dornemex.abi.datasource.meta.view;

/**
 * A field (property name) in a field view.
 */
public class DSMetaFieldItem extends AbstractDSViewItem {

    public DSMetaFieldItem(String name) {
        super(name);
    }
}
