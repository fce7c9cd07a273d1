/*
 * Month-calendar widget filter that keeps an optional relative setting as a Relative child node.
 * The parent calendar class calls calendarToXml and calendarFromXml to save and load it.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class Calendar extends AbstractCalendar {
    
    /**
     * Stays null until set or loaded. While it is null, saving writes no Relative child.
     */
    private SimpleRalative relative;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Calendar;
    }

    @Override
    protected void calendarToXml(IXmlElement node) {
        // Relative is optional: when it is null, no Relative child is written.
        if(this.relative != null) {
            IXmlElement nodeRelative = XmlUtil.createNode("Relative");
            this.relative.toXml(nodeRelative);
            node.addChild(nodeRelative);
        }
    }

    @Override
    protected void calendarFromXml(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeRelative = node.getChild("Relative");
        // An absent Relative child leaves the field as it was. It is not reset to null, so a
        // reused instance keeps its earlier value.
        if(nodeRelative != null) {
            // A new SimpleRalative is built before parsing, so nothing from an earlier value is
            // merged into the loaded one.
            this.relative = new SimpleRalative();
            this.relative.fromXml(nodeRelative);
        }
    }
    
}
