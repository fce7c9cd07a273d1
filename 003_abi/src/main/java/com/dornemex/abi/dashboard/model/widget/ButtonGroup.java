/*
 * Button-group widget: a discrete item filter that saves and loads one optional styleId attribute
 * in its XML node and reports its own widget type name.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class ButtonGroup extends AbstractDiscreteItemFilter {

    private String styleId;

    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.ButtonGroup;
    }

    @Override
    protected void filterToXml(IXmlElement node) {
        // The styleId is read and written under the same attribute name, so saving and then
        // loading restores it.
        XmlUtil.writeAttrWhenExist(node, "styleId", this.styleId);
    }

    @Override
    protected void filterFromXml(IXmlElement node) throws PersistentModelParseException {
        this.styleId = XmlUtil.readAttrWhenExist(node, "styleId");
    }
}
