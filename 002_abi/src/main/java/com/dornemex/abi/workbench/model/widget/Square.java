/*
 * Square widget holding a reference by uid and an optional refresh interval, both stored as
 * attributes of its XML element. The interval stays null until it is set or read, which keeps it
 * out of the written XML while the getter reports 0.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.model.IReference;
import com.dornemex.abi.workbench.model.ReferenceMap;

public class Square extends AbstractWidget implements IReference {

    private ReferenceMap ref;
    private Integer refreshTiming;


    /**
     * The parameter here is named second, while ExtReport, LongPainting and QingReport name theirs
     * millisecond.
     */
    public void setRefreshTiming(int second) {
        this.refreshTiming = second;
    }

    public int getRefreshTiming() {
        // Unset reads as 0, so callers cannot tell unset from an explicit 0.
        return refreshTiming == null ? 0 : refreshTiming;
    }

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
        return WidgetTypeName.Square;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {

        // ref must be non-null here, set by setRef or fromXml, or writing fails.
        XmlUtil.writeAttrWhenExist(node, "ref", ref.getUid());
        XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", refreshTiming);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) {

        // Parsing builds a new ReferenceMap with only the uid, and a missing refreshTiming
        // attribute leaves the interval null.
        ref = new ReferenceMap();
        ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
        refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");
    }



}
