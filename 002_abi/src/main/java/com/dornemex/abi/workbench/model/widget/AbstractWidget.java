/*
 * Base of the widget models, holding the name, display name, rectangle and lock flags that every
 * widget type shares, and writing them to or reading them from one XML element. toXml and fromXml
 * handle these shared attributes first and then call the hooks toXmlMore and fromXmlMore, so each
 * subclass adds only its own attributes or child elements. The element name comes from the
 * subclass's getWidgetTypeName.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.exception.WorkbenchParseException;

public abstract class AbstractWidget {

    /**
     * This initializer calls the abstract getWidgetTypeName while the object is being built,
     * before subclass fields are set; the shown subclasses return a constant, so it works for
     * them.
     */
    private String widgetType = this.getWidgetTypeName().toJsonTypeName();
    private String name;
    private String displayName;

    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * The setters store only true or null, so an unlocked side is left out of the written XML.
     */
    private Boolean widthLocked; // false => Null
    private Boolean heightLocked; // false => Null

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setRectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setWidthLocked(boolean locked) {
        this.widthLocked = locked ? true : null;
    }

    public void setHeightLocked(boolean locked) {
        this.heightLocked = locked ? true : null;
    }

    protected abstract WidgetTypeName getWidgetTypeName();
    protected abstract void toXmlMore(IXmlElement node);
    protected abstract void fromXmlMore(IXmlElement node) throws WorkbenchParseException;

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode(getWidgetTypeName().toXmlNodeName());

        // name and the four geometry values are written every time, zero included, while
        // displayName and the lock flags are optional.
        node.setAttribute("name", name);
        XmlUtil.writeAttrWhenExist(node, "displayName", displayName);
        node.setAttribute("x", String.valueOf(x));
        node.setAttribute("y", String.valueOf(y));
        node.setAttribute("width", String.valueOf(width));
        node.setAttribute("height", String.valueOf(height));
        XmlUtil.writeAttrBoolWhenExist(node, "widthLocked", widthLocked);
        XmlUtil.writeAttrBoolWhenExist(node, "heightLocked", heightLocked);

        toXmlMore(node);

        return node;
    }


    public void fromXml(IXmlElement node) throws WorkbenchParseException {
        try {
            // A missing name makes readAttrNotNull throw, and that is rethrown as
            // WorkbenchParseException; displayName may be absent.
            name = XmlUtil.readAttrNotNull(node, "name");
            displayName = XmlUtil.readAttrWhenExist(node, "displayName");
        } catch (XmlUtil.NullException ex) {
            throw new WorkbenchParseException(ex);
        }

        // Absent coordinates and sizes default to 0, so an element with only x="5" gives the
        // rectangle (5, 0, 0, 0).
        Integer x = XmlUtil.readAttrIntWhenExist(node, "x");
        this.x = x == null ? 0 : x;
        Integer y = XmlUtil.readAttrIntWhenExist(node, "y");
        this.y = y == null ? 0 : y;
        Integer w = XmlUtil.readAttrIntWhenExist(node, "width");
        this.width = w == null ? 0 : w;
        Integer h = XmlUtil.readAttrIntWhenExist(node, "height");
        this.height = h == null ? 0 : h;
        this.widthLocked = XmlUtil.readAttrBoolWhenExist(node, "widthLocked");
        this.heightLocked = XmlUtil.readAttrBoolWhenExist(node, "heightLocked");

        // Subclass content is parsed last, after every shared field is set.
        fromXmlMore(node);

    }

}
