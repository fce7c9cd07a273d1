/*
 * Card widget that is also an IReference. Beside the shared card properties, handled by the
 * ICardSimilary helper, it keeps a ReferenceMap, saved only as its uid in the ref attribute, and
 * an optional refresh timing.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.IReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;

class LongPainting extends AbstractCardWidget implements IReference {
    
    private ReferenceMap ref;
    private Integer refreshTiming;

    public void setRefreshTiming(int millisecond) {
        this.refreshTiming = millisecond;
    }

    /**
     * An unset timing reads as 0.
     */
    public int getRefreshTiming() {
        return this.refreshTiming == null ? 0 : this.refreshTiming;
    }

    @Override
    public void setRef(ReferenceMap ref) {
        this.ref = ref;
    }

    @Override
    public ReferenceMap getRef() {
        return this.ref;
    }
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.LongPainting;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        PersistentHelper.cardToXml(this, node);
        // Requires ref to be non-null, because its uid is read directly; fromXmlMore always
        // creates one, even when the attribute is missing.
        XmlUtil.writeAttrWhenExist(node, "ref", this.ref.getUid());
        XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", this.refreshTiming);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        PersistentHelper.cardFromXml(this, node);
        // A fresh ReferenceMap is built holding only the uid, so nothing else in the map comes
        // from XML.
        this.ref = new ReferenceMap();
        this.ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
        this.refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");
    }
    
}
