/*
 * Default selection by position, kept as an integer "index" attribute on the filter's node.
 */
package com.dornemex.abi.dashboard.model.filter.selected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * 按照索引
 * 
 */
public class DefaultSelectedByIndex extends AbstractDefaultSelected {

    private int index = 0;

    @Override
    protected DefaultSelectedType getType() {
        return DefaultSelectedType.ByIndex;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrInt(node, "index", index);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        try {
            // A missing attribute falls back to 0, matching the field's initial value, instead of
            // failing the parse.
            index = XmlUtil.readAttrInt(node, "index");
        } catch (XmlUtil.NullException ex) {
            index = 0;
        }
    }


}
