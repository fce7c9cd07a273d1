/*
 * Forms a tree of views: each sub-view holds its own nested sub-views and view items in insertion
 * order, with the name, display name and type fixed at construction.
 */
package com.dornemex.abi.datasource.meta.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-view of an entity: view items and nested sub-views shown under one name.
 */
public class DSMetaEntitySubView {

    private final String name;

    private final String displayName;

    private final int subViewType;

    /**
     * The getter returns this live list, so callers can also change it directly.
     */
    private final List<DSMetaEntitySubView> subViews = new ArrayList<DSMetaEntitySubView>();

    private final List<AbstractDSViewItem> viewItems = new ArrayList<AbstractDSViewItem>();

    public DSMetaEntitySubView(String name, String displayName, int subViewType) {
        this.name = name;
        this.displayName = displayName;
        this.subViewType = subViewType;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSubViewType() {
        return subViewType;
    }

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    /**
     * Appends in order; the same sub-view can be added twice.
     */
    public void addSubView(DSMetaEntitySubView subView) {
        subViews.add(subView);
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }

    public void addViewItem(AbstractDSViewItem viewItem) {
        viewItems.add(viewItem);
    }
}
