/*
 * Models a card widget that points at content through a ReferenceMap uid, with an optional refresh
 * timing and optional affected targets stored in an Affected child. Card settings go through
 * ICardSimilary.PersistentHelper first, both when writing and when reading.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.IReference;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.model.affected.AffectedTargets;

class Square extends AbstractCardWidget implements IReference {
	private ReferenceMap ref;
	private Integer refreshTiming; // int:second
	private AffectedTargets affectedTargets;

	public void setRefreshTiming(int second) {
		this.refreshTiming = second;
	}

	public int getRefreshTiming() {
		return this.refreshTiming == null ? 0 : this.refreshTiming.intValue();
	}

	@Override
	public void setRef(ReferenceMap ref) { this.ref = ref; }
	@Override
	public ReferenceMap getRef() { return this.ref; }

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.Square;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		ICardSimilary.PersistentHelper.cardToXml(this, node);
		XmlUtil.writeAttrWhenExist(node, "ref", this.ref.getUid());
		XmlUtil.writeAttrIntWhenExist(node, "refreshTiming", this.refreshTiming);

		// The Affected child is written only when targets exist.
		if (this.affectedTargets != null) {
			IXmlElement nodeAffectedTarget = XmlUtil.createNode("Affected");
			node.addChild(nodeAffectedTarget);

			this.affectedTargets.toXml(nodeAffectedTarget);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		ICardSimilary.PersistentHelper.cardFromXml(this, node);

		// Built anew on each read, replacing any earlier reference.
		this.ref = new ReferenceMap();
		this.ref.setUid(XmlUtil.readAttrWhenExist(node, "ref"));
		this.refreshTiming = XmlUtil.readAttrIntWhenExist(node, "refreshTiming");

		// Uses the node's own getChild instead of XmlUtil.getChild; when Affected is missing, the
		// field keeps its current value.
		IXmlElement nodeAffectedTarget = node.getChild("Affected");
		if (nodeAffectedTarget != null) {
			this.affectedTargets = new AffectedTargets();
			this.affectedTargets.fromXml(nodeAffectedTarget);
		}
	}
}
