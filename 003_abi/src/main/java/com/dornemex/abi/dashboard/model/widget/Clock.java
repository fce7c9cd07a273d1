/*
 * Clock widget that saves two optional strings, a style id and a format string, as attributes on
 * its widget node.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class Clock extends AbstractWidget {

    private String styleId;
    private String formatString;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Clock;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "styleId", this.styleId);
        // The formatString field is stored under the attribute name format, and fromXmlMore reads
        // it back from that same name.
        XmlUtil.writeAttrWhenExist(node, "format", this.formatString);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.styleId = XmlUtil.readAttrWhenExist(node, "styleId");
        this.formatString = XmlUtil.readAttrWhenExist(node,"format");
    }

}
