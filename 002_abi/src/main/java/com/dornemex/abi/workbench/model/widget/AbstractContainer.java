/*
 * Gives widgets that hold other widgets an ordered list of children and carries that list through
 * XML. On write, each child's own toXml output is nested under one Children element. On read, each
 * element under Children is matched by its name to a widget type, an instance of that type is
 * built by reflection, and that instance parses its own element, so nesting repeats at any depth.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.exception.WorkbenchParseException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainer extends AbstractWidget {

    /**
     * Null until setChildren or fromXmlMore assigns it; setChildren stores the given list
     * reference as is.
     */
    private List<AbstractWidget> widgets;

    public void setChildren(List<AbstractWidget> widgets) {
        this.widgets = widgets;
    }

    public int getChildrenCount() {
        // A null list counts as zero children, while getChild does no such check.
        return widgets == null ? 0 : widgets.size();
    }

    public AbstractWidget getChild(int idx) {
        return widgets.get(idx);
    }

    @Override
    protected void toXmlMore(IXmlElement node) {

        // The Children element is added even when the list is null or empty, so output always
        // carries it.
        IXmlElement nodeChildren = XmlUtil.createNode("Children");
        if (widgets != null) {
            for (AbstractWidget widget : widgets) {
                IXmlElement nodeChild = widget.toXml();
                nodeChildren.addChild(nodeChild);
            }
        }

        node.addChild(nodeChildren);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws WorkbenchParseException {

        // A fresh list replaces any earlier one, so parsing twice does not append, and a missing
        // Children element leaves an empty list rather than null.
        this.widgets = new ArrayList<AbstractWidget>();

        IXmlElement nodeChildren = node.getChild("Children");
        if (nodeChildren != null) {

            List<IXmlElement> childrenNodes = nodeChildren.getChildren();
            for (IXmlElement nodeChild : childrenNodes) {

                // An unknown element name stops the whole parse with WorkbenchParseException.
                WidgetTypeName widgetTypeName = WidgetTypeName.fromXmlNodeName(nodeChild.getName());

                AbstractWidget widget = null;
                try {
                    widget = (AbstractWidget)widgetTypeName.getWidgetClass().newInstance();
                } catch (InstantiationException ex) {
                    throw new WorkbenchParseException(ex);
                } catch (IllegalAccessException ex) {
                    throw new WorkbenchParseException(ex);
                }

                widget.fromXml(nodeChild);

                this.widgets.add(widget);
            }
        }
    }

}
