/*
 * Models a programmable widget that points at its content through a ReferenceMap uid and keeps an
 * optional refresh timing, both stored as XML attributes.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.IReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;

/**
 * 可编程挂件
 */
class ProgramableCard extends AbstractWidget implements IReference {
	private ReferenceMap ref;
	private Integer refreshTiming;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.ProgramableCard;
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
	 * Reports 0 when no timing has been set or read.
	 */
	public int getRefreshTiming() {
		return this.refreshTiming == null ? 0 : this.refreshTiming.intValue();
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// ref must already be set, by fromXmlMore or setRef; refreshTiming is written only when
		// present.
		XmlUtil.writeAttrWhenExist(node, "ref", this.ref.getUid());
		XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", this.refreshTiming);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// A fresh ReferenceMap is built on each read, replacing any earlier reference.
		this.ref = new ReferenceMap();
		this.ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
		this.refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");
	}
}
