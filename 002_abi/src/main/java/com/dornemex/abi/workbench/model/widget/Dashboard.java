/*
 * Dashboard widget that points to one item through a ReferenceMap and keeps only that reference's
 * uid, as the ref attribute of its XML element.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.model.IReference;
import com.dornemex.abi.workbench.model.ReferenceMap;

public class Dashboard extends AbstractWidget implements IReference {

    private ReferenceMap ref;

    @Override
    public void setRef(ReferenceMap ref) {
        this.ref = ref;
    }

    @Override
    public ReferenceMap getRef() {
        return ref;
    }

    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Dashboard;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // ref must be non-null here, set by setRef or fromXml, or writing fails.
        XmlUtil.writeAttrWhenExist(node, "ref", ref.getUid());
    }

    @Override
    protected void fromXmlMore(IXmlElement node) {
        // Parsing always builds a new ReferenceMap holding just the uid, replacing any ref set
        // earlier.
        ref = new ReferenceMap();
        ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
    }
}
