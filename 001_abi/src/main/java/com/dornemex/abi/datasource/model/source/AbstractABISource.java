/*
 * Base class that sets the shared XML shape for data source descriptions. toXml creates a Source
 * node, records the type as its persisted number, and then lets the subclass add its own
 * attributes. fromXml passes the element straight to the subclass and leaves the type as the
 * constructor set it. ABISourceFactory reads the type attribute first to choose the class.
 */
package com.dornemex.abi.datasource.model.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

public abstract class AbstractABISource implements IABISource {

    protected ABISourceType type;

    public AbstractABISource(ABISourceType type) {
        this.type = type;
    }

    @Override
    public ABISourceType getType() {
        return type;
    }

    @Override
    public IXmlElement toXml() throws ModelParseException {
        IXmlElement sourceElement = XmlUtil.createNode("Source");
        sourceElement.setAttribute("type", type.toPersistence() + "");
        addXmlAttr(sourceElement);
        return sourceElement;
    }

    @Override
    public void fromXml(IXmlElement element) throws ModelParseException {
        getXmlAttr(element);
    }

    protected abstract void addXmlAttr(IXmlElement node) throws ModelParseException;

    protected abstract void getXmlAttr(IXmlElement node) throws ModelParseException;
}
