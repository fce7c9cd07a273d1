/*
 * Default selection given as an explicit list of values, stored as CDATA text inside Value
 * children of a single Appointed node.
 */
package com.dornemex.abi.dashboard.model.filter.selected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定值
 * 
 */
public class DefaultSelectedByAppointed extends AbstractDefaultSelected {

    /**
     * Null and an empty list stay distinct in XML: null writes no Appointed node, while an empty
     * list writes an Appointed node with no Value children.
     */
    private List<String> appointeds;

    @Override
    protected DefaultSelectedType getType() {
        return DefaultSelectedType.ByAppointed;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        if (appointeds != null) {
            IXmlElement nodeAppointed = XmlUtil.createNode("Appointed");
            for (String value : appointeds) {
                IXmlElement nodeValue = XmlUtil.createNode("Value");
                XmlUtil.addCdata(nodeValue, value);
                nodeAppointed.addChild(nodeValue);
            }
            node.addChild(nodeAppointed);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeAppointed = XmlUtil.getChild(node, "Appointed");
        if (nodeAppointed == null) {
            appointeds = null;
        } else {
            appointeds = new ArrayList<String>();
            // Values come back in document order, so a list ["a","b"] written by toXmlMore reads
            // back as ["a","b"]; a missing Appointed node restores null.
            List<IXmlElement> valueNodes = XmlUtil.getChildren(nodeAppointed, "Value");
            for (IXmlElement nodeValue : valueNodes) {
                String value = XmlUtil.getCdata(nodeValue);
                appointeds.add(value);
            }
        }
    }

}
