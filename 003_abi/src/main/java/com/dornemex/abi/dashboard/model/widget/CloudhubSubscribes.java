/*
 * Widget holding a single opaque encoded model string, which it writes as CDATA inside a
 * CustomReference child element of the widget node and reads back from there.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class CloudhubSubscribes extends AbstractWidget {

    private String encodedModel;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.CloudhubSubscribes;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // The CustomReference child is added whether or not encodedModel has been set, and its
        // CDATA carries the whole model.
        IXmlElement nodeReference = XmlUtil.createNode("CustomReference");        
        XmlUtil.addCdata(nodeReference, this.encodedModel);
        node.addChild(nodeReference);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeReference = node.getChild("CustomReference");
        this.encodedModel = XmlUtil.getCdata(nodeReference);
    }
    
}
