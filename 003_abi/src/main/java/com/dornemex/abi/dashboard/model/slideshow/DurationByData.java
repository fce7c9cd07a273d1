/*
 * Implements the duration mode driven by data: an optional filter source, optional affected
 * targets and a per-item duration, stored as optional Source and Affected child nodes plus an
 * eachDuration attribute.
 */
package com.dornemex.abi.dashboard.model.slideshow;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.affected.AffectedTargets;
import com.dornemex.abi.dashboard.model.filter.source.AbstractFilterSource;

public class DurationByData extends AbstractDurationMode {

	private AbstractFilterSource filterSource;
	private AffectedTargets affectedTargets;
	private int eachDuration;
	
	@Override
	protected DurationType getType() {
		return DurationType.ByData;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Each child node is added only when its object is set; fromXmlMore treats an absent child
		// as null.
		if (filterSource != null) {
			IXmlElement nodeSource = XmlUtil.createNode("Source");
			node.addChild(nodeSource);
			filterSource.toXml(nodeSource);
		}
		if (affectedTargets != null) {
			IXmlElement nodeAffectedTarget = XmlUtil.createNode("Affected");
			node.addChild(nodeAffectedTarget);
			affectedTargets.toXml(nodeAffectedTarget);
		}
		XmlUtil.writeAttrInt(node, "eachDuration", eachDuration);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// Both are cleared first so an absent child leaves null instead of a value from an earlier
		// read.
		filterSource = null;
		affectedTargets = null;
		
		IXmlElement nodeSource = node.getChild("Source");
		if (nodeSource != null) {
			filterSource = AbstractFilterSource.createFromXml(nodeSource);
		}
		IXmlElement nodeAffectedTarget = node.getChild("Affected");
		if (nodeAffectedTarget != null) {
			affectedTargets = new AffectedTargets();
			affectedTargets.fromXml(nodeAffectedTarget);
		}
		
		try {
			eachDuration = XmlUtil.readAttrInt(node, "eachDuration");
		} catch (XmlUtil.NullException e) {
			// A missing eachDuration attribute defaults to 10, the same default
			// DurationByFixedTime uses.
			eachDuration = 10;
		}
	}
}
