/*
 * Filter choices taken from another visual widget: the names of the source widget and of the
 * fields used for value, display text and ordering, plus a sort direction. The four names map to
 * the attributes widget, field, displayField and orderByField. asc is handled by matching
 * default-true helpers on write and read.
 */
package com.dornemex.abi.dashboard.model.filter.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

public class FilterSourceFromVisualWidget extends AbstractFilterSource {

    private String sourceWidgetName;

    private String metaFieldFullName;

    private String displayMetaFieldFullName;

    private String orderByMetaFieldFullName;

    /**
     * Has no accessor here and changes only through fromXmlMore, so a newly created instance
     * passes false to the writer.
     */
    private boolean asc;

    public void setSourceWidgetName(String widgetName) {
        this.sourceWidgetName = widgetName;
    }

    public String getSourceWidgetName() {
        return this.sourceWidgetName;
    }

    public void setMetaFieldFullName(String metaFieldFullName) {
        this.metaFieldFullName = metaFieldFullName;
    }

    public String getMetaFieldFullName() {
        return metaFieldFullName;
    }

    public void setDisplayMetaFieldFullName(String metaFieldFullName) {
        this.displayMetaFieldFullName = metaFieldFullName;
    }

    public String getDisplayMetaFieldFullName() {
        return displayMetaFieldFullName;
    }

    public void setOrderByMetaFieldFullName(String metaFieldFullName) {
        this.orderByMetaFieldFullName = metaFieldFullName;
    }

    public String getOrderByMetaFieldFullName() {
        return orderByMetaFieldFullName;
    }

    @Override
    protected FilterSourceType getType() {
        return FilterSourceType.VisualWidget;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Attribute names differ from field names, e.g. metaFieldFullName is saved as "field";
        // keep these in step with fromXmlMore.
        XmlUtil.writeAttrWhenExist(node, "widget", sourceWidgetName);
        XmlUtil.writeAttrWhenExist(node, "field", metaFieldFullName);
        XmlUtil.writeAttrWhenExist(node, "displayField", displayMetaFieldFullName);
        XmlUtil.writeAttrWhenExist(node, "orderByField", orderByMetaFieldFullName);
        XmlUtil.writeAttrDefaultTrue(node, "asc", asc);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // Every field is assigned on read, so reusing an instance keeps no values from an earlier
        // node.
        this.sourceWidgetName = XmlUtil.readAttrWhenExist(node, "widget");
        this.metaFieldFullName = XmlUtil.readAttrWhenExist(node, "field");
        this.displayMetaFieldFullName = XmlUtil.readAttrWhenExist(node, "displayField");
        this.orderByMetaFieldFullName = XmlUtil.readAttrWhenExist(node, "orderByField");
        this.asc = XmlUtil.readAttrDefaultTrue(node, "asc");
    }

}
