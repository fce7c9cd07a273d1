package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class Iframe extends AbstractWidget {
    
    private String url;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Iframe;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Only the url is persisted, and a null url writes no attribute.
        XmlUtil.writeAttrWhenExist(node, "url", this.url);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.url = XmlUtil.readAttrWhenExist(node, "url");
    }
    
}
