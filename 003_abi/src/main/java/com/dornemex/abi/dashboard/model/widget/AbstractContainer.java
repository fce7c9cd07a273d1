/*
 * Keeps an ordered list of child widgets and writes each child's own XML inside one Children
 * element. Reading rebuilds each child from its node name and lets it parse itself, so nesting
 * recurses to any depth.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget holding ordered child widgets, serialized under one "Children" element.
 */
public abstract class AbstractContainer extends AbstractWidget {

    /**
     * Null until fromXmlMore runs; getChildrenCount treats that as 0.
     */
    private List<AbstractWidget> children;

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * idx must be below getChildrenCount; on a container that has never been read from XML the
     * list is null and this throws.
     */
    public AbstractWidget getChild(int idx) {
        return children.get(idx);
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Written even when there are no children, so a round trip yields an empty list.
        IXmlElement nodeChildren = XmlUtil.createNode("Children");
        if (children != null) {
            for (AbstractWidget child : children) {
                nodeChildren.addChild(child.toXml());
            }
        }
        node.addChild(nodeChildren);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // Replaces earlier children; a missing "Children" element gives an empty list.
        children = new ArrayList<AbstractWidget>();
        IXmlElement nodeChildren = XmlUtil.getChild(node, "Children");
        if (nodeChildren == null) {
            return;
        }
        for (IXmlElement nodeChild : XmlUtil.getChildren(nodeChildren)) {
            // The node name alone picks the widget class, which is created reflectively; a
            // creation failure becomes a parse error.
            WidgetTypeName typeName = WidgetTypeName.fromXmlNodeName(nodeChild.getName());
            AbstractWidget child;
            try {
                child = typeName.createWidget();
            } catch (InstantiationException | IllegalAccessException ex) {
                throw PersistentModelParseException.createParseError(ex);
            }
            child.fromXml(nodeChild);
            children.add(child);
        }
    }
}
