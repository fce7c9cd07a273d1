/*
 * Card widget that keeps a single encoded model string and saves it as CDATA inside a
 * CustomReference child element of its widget node.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class CosmicCustomCard extends AbstractWidget  {
        
    private String encodedModel;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.CosmicCustomCard;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // The child element is always added, and its CDATA holds the full encoded model.
        IXmlElement nodeReference = XmlUtil.createNode("CustomReference");        
        XmlUtil.addCdata(nodeReference, this.encodedModel);
        node.addChild(nodeReference);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // The model is read from the CDATA of the CustomReference child, the same element
        // toXmlMore writes.
        IXmlElement nodeReference = node.getChild("CustomReference");
        this.encodedModel = XmlUtil.getCdata(nodeReference);
    }
    
}
