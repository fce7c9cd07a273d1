/*
 * Default selection by a named variant, stored as a required "name" attribute on the filter's
 * node.
 */
package com.dornemex.abi.dashboard.model.filter.selected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * 按照Variant
 * 
 */
public class DefaultSelectedByVariant extends AbstractDefaultSelected {

    private String name;
    
    @Override
    protected DefaultSelectedType getType() {
        return DefaultSelectedType.ByVariant;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrNotNull(node, "name", name);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        try {
            // Unlike the index kind, a missing name is not defaulted: the read fails with a parse
            // error, which also aborts AbstractDefaultSelected.createFromXml.
            name = XmlUtil.readAttrNotNull(node, "name");
        } catch (XmlUtil.NullException ex) {
            throw PersistentModelParseException.createParseError(ex);
        }
    }


}
