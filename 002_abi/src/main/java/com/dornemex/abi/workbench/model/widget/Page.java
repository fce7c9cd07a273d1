/*
 * Container widget whose XML element is named Page and holds its child widgets under a Children
 * element.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.workbench.exception.WorkbenchParseException;

public class Page extends AbstractContainer {

    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Page;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {

        // Calling super keeps the Children element; without it every child widget would be lost on
        // write.
        super.toXmlMore(node);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws WorkbenchParseException {

        super.fromXmlMore(node);
    }
}
