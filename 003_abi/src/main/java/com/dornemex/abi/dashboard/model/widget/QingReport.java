/*
 * Models a card widget that points at a report through a ReferenceMap uid and has an optional
 * refresh timing. Card settings pass through ICardSimilary.PersistentHelper before the reference
 * and timing are written or read.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.IReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;

class QingReport extends AbstractCardWidget implements IReference {
	private ReferenceMap ref;
	private Integer refreshTiming;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.QingReport;
	}

	@Override
	public void setRef(ReferenceMap ref) {
		this.ref = ref;
	}

	@Override
	public ReferenceMap getRef() {
		return this.ref;
	}

	public void setRefreshTiming(int millisecond) {
		this.refreshTiming = millisecond;
	}

	/**
	 * Unset timing reads as 0.
	 */
	public int getRefreshTiming() {
		return this.refreshTiming == null ? 0 : this.refreshTiming.intValue();
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Card attributes come first, matching the order in fromXmlMore; ref must already be
		// non-null.
		ICardSimilary.PersistentHelper.cardToXml(this, node);
		XmlUtil.writeAttrWhenExist(node, "ref", this.ref.getUid());
		XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", this.refreshTiming);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		ICardSimilary.PersistentHelper.cardFromXml(this, node);
		// Built anew on each read, so any earlier reference is replaced.
		this.ref = new ReferenceMap();
		this.ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
		this.refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");
	}
}
