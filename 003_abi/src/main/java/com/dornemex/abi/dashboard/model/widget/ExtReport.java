/*
 * Widget carrying a title, an optional refresh timing and an encoded model; the title and timing
 * go into attributes, and the model goes into CDATA placed directly on the widget node.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class ExtReport extends AbstractWidget {
    
    private String title;
    private String encodedModel;
    private Integer refreshTiming;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.ExtReport;
    }

    public void setRefreshTiming(int millisecond) {
        this.refreshTiming = millisecond;
    }
    
    /**
     * An unset timing is reported as 0; the field is null after a read that finds no refreshTiming
     * attribute.
     */
    public int getRefreshTiming() {
        return this.refreshTiming == null ? 0 : this.refreshTiming;
    }
    
    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "title", this.title);
        XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", this.refreshTiming);
        // Unlike the custom card widgets, this CDATA sits on the widget node itself and has no
        // wrapping child element.
        XmlUtil.addCdata(node, this.encodedModel);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.title = XmlUtil.readAttrWhenExist(node, "title");
        this.refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");
        this.encodedModel = XmlUtil.getCdata(node);
    }
    
}
