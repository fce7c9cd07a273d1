/*
 * Holds an entity's properties, views and parent-child dimensions, and turns them into a MetaInfo
 * with one column per property, in property order. The property list is fixed per instance and is
 * filled through the live list or through the single-mode factory. The view lists are never null,
 * while the parent-child dimensions stay null until set.
 */
package com.dornemex.abi.datasource.meta;

import com.dornemex.abi.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.abi.datasource.meta.view.DSMetaEntitySubView;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity (table) of a data source with its properties, views and parent-child dimensions.
 */
public class DSMetaEntity {

    private final String name;
    private final String displayName;
    private String parentName;
    private final List<DSMetaProperty> properties = new ArrayList<DSMetaProperty>();
    /**
     * Null until set; passed unchanged to MetaInfo.
     */
    private List<DSParentChildDimension> parentChildDimensions;
    private List<DSMetaEntitySubView> subViews = new ArrayList<DSMetaEntitySubView>();
    private List<AbstractDSViewItem> viewItems = new ArrayList<AbstractDSViewItem>();

    public DSMetaEntity(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * The one entity of a single-table source, whose fields are named without entity.
     */
    public static DSMetaEntity createInstanceForSingleMode(List<DSMetaProperty> properties) {
        // A null name makes every full name the bare property name, as DSFieldKey gives "amount"
        // for (null, "amount").
        DSMetaEntity entity = new DSMetaEntity(null, null);
        entity.properties.addAll(properties);
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<DSMetaProperty> getProperties() {
        return properties;
    }

    public List<DSParentChildDimension> getParentChildDimensions() {
        return parentChildDimensions;
    }

    public void setParentChildDimensions(List<DSParentChildDimension> parentChildDimensions) {
        this.parentChildDimensions = parentChildDimensions;
    }

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    public void setSubViews(List<DSMetaEntitySubView> subViews) {
        // A null argument becomes a new empty list, so getSubViews and getViewItems never return
        // null.
        this.subViews = subViews == null ? new ArrayList<DSMetaEntitySubView>() : subViews;
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }

    public void setViewItems(List<AbstractDSViewItem> viewItems) {
        this.viewItems = viewItems == null ? new ArrayList<AbstractDSViewItem>() : viewItems;
    }

    /**
     * The columns of the entity's rows: one per property, named by full name.
     */
    public MetaInfo toMetaInfo() {
        MetaInfo metaInfo = new MetaInfo();
        for (DSMetaProperty property : properties) {
            // Copies the display name, type, hide flag and precision; the format string, group and
            // pre-aggregation aren't carried. Entity Order with property amount gives column
            // "Order.amount".
            metaInfo.addField(new DSFieldKey(name, property.getName()).toFullName(), property.getDisplayName(),
                    property.getDataType(), property.isHide(), property.getPrecision());
        }
        // The MetaInfo receives these same list objects, so a change made through either one shows
        // in both.
        metaInfo.setSubViews(subViews);
        metaInfo.setViewItems(viewItems);
        metaInfo.setDsParentChildDimensions(parentChildDimensions);
        return metaInfo;
    }
}
