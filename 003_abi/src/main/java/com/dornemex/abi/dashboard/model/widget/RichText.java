/*
 * Models a rich text widget: a Chapter holds the text, and optional predefined fragments sit
 * beside it, each stored as its own child element.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.affected.PredefinedTextFragments;
import com.dornemex.abi.dashboard.model.rich.Chapter;

class RichText extends AbstractWidget {
	private PredefinedTextFragments predefined;
	private Chapter model;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.Rich;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// The RichText child is written on every call, so model must be non-null, as it is after
		// fromXmlMore.
		IXmlElement nodeRich = XmlUtil.createNode("RichText");
		this.model.toXml(nodeRich);
		node.addChild(nodeRich);

		if (this.predefined != null) {
			IXmlElement nodeFragments = XmlUtil.createNode("Fragments");
			this.predefined.toXml(nodeFragments);
			node.addChild(nodeFragments);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeRich = XmlUtil.getChild(node, "RichText");
		this.model = new Chapter();
		this.model.fromXml(nodeRich);

		// Cleared first, so a reused instance does not keep fragments that the new document lacks.
		this.predefined = null;

		IXmlElement nodeFragments = XmlUtil.getChild(node, "Fragments");
		if (nodeFragments != null) {
			this.predefined = new PredefinedTextFragments();
			this.predefined.fromXml(nodeFragments);
		}
	}
}
