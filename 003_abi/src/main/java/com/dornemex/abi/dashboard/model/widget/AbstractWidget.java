/*
 * Gives every dashboard widget a name, a display name and a position, writes them as attributes of
 * a node named after the widget type, then hands the same node to the subclass hooks. widgetType
 * is fixed per class at construction and is never written to or read from XML.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * Base of every dashboard widget. The node name is the widget type's XML name; the common
 * attributes (name, displayName and geometry) are written before the subclass content.
 */
public abstract class AbstractWidget {

    /**
     * Runs during base construction, before subclass fields exist, so getWidgetTypeName must
     * return a constant. It is the JSON discriminator read by ModelJsonDecoder.
     */
    private String widgetType = this.getWidgetTypeName().toJsonTypeName();
    private String name;
    private String displayName;

    private int x;
    private int y;
    private int width;
    private int height;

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

    protected abstract WidgetTypeName getWidgetTypeName();

    protected abstract void toXmlMore(IXmlElement node);

    protected abstract void fromXmlMore(IXmlElement node) throws PersistentModelParseException;

    public IXmlElement toXml() {
        // AbstractContainer reads this node name back through WidgetTypeName.fromXmlNodeName to
        // choose the class of each child.
        IXmlElement node = XmlUtil.createNode(getWidgetTypeName().toXmlNodeName());
        XmlUtil.writeAttrWhenExist(node, "name", name);
        XmlUtil.writeAttrWhenExist(node, "displayName", displayName);
        XmlUtil.writeAttrInt(node, "x", x);
        XmlUtil.writeAttrInt(node, "y", y);
        XmlUtil.writeAttrInt(node, "width", width);
        XmlUtil.writeAttrInt(node, "height", height);
        // Subclass attributes and children go on this same node, after the common ones.
        toXmlMore(node);
        return node;
    }

    /**
     * The node name is not checked against this widget's type, so the caller must have picked the
     * matching class already.
     */
    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        name = XmlUtil.readAttrWhenExist(node, "name");
        displayName = XmlUtil.readAttrWhenExist(node, "displayName");
        // Missing geometry attributes default to 0.
        Integer v = XmlUtil.readAttrIntWhenExist(node, "x");
        x = v == null ? 0 : v;
        v = XmlUtil.readAttrIntWhenExist(node, "y");
        y = v == null ? 0 : v;
        v = XmlUtil.readAttrIntWhenExist(node, "width");
        width = v == null ? 0 : v;
        v = XmlUtil.readAttrIntWhenExist(node, "height");
        height = v == null ? 0 : v;
        // Subclass reading runs only after the common fields are set.
        fromXmlMore(node);
    }
}
