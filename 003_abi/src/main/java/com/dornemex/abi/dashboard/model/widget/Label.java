/*
 * Label widget that saves its text, style id and an integer walking value as attributes, plus
 * optional predefined text fragments as a Fragments child element that PredefinedTextFragments
 * fills and reads itself.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.affected.PredefinedTextFragments;

class Label extends AbstractWidget {
    
    private PredefinedTextFragments predefined;
    private String text;
    private String styleId;
    private Integer walking;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Label;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "text", this.text);
        XmlUtil.writeAttrWhenExist(node, "styleId", this.styleId);
        XmlUtil.writeAttrIntWhenExist(node, "walking", this.walking);
        // The Fragments child appears only when predefined fragments are set.
        if(this.predefined != null) {
            IXmlElement nodeFragments = XmlUtil.createNode("Fragments");
            this.predefined.toXml(nodeFragments);
            node.addChild(nodeFragments);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.text = XmlUtil.readAttrWhenExist(node, "text");
        this.styleId = XmlUtil.readAttrWhenExist(node, "styleId");
        this.walking = XmlUtil.readAttrIntWhenExist(node, "walking");
        IXmlElement nodeFragments = XmlUtil.getChild(node, "Fragments");
        // A missing Fragments element explicitly clears the field, so a reused widget drops
        // fragments from an earlier read; otherwise a new PredefinedTextFragments is built from
        // the element.
        if(nodeFragments == null) {
            this.predefined = null;
        }else {
            this.predefined = new PredefinedTextFragments();
            this.predefined.fromXml(nodeFragments);
        }        
    }
    
}
