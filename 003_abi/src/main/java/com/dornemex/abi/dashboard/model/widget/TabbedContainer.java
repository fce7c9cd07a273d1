/*
 * Models a tab container whose header settings (position, pattern, fontSizeEnhanced) live in a
 * Head child and whose slideshow flag is an attribute. OneTabbed is the container with background
 * for a single tab, holding its header text and an optional duration. Both classes write their own
 * data before the superclass writes the container part, and they read in the same order.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.slideshow.AbstractDurationMode;

class TabbedContainer extends AbstractContainer {
	private String position;
	private String pattern;
	private boolean slideshow;
	private Integer fontSizeEnhanced;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.TabbedContainer;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrDefaultFalse(node, "slideshow", this.slideshow);

		// Head is created and attached on every call, whatever its three values are.
		IXmlElement nodeHead = XmlUtil.createNode("Head");
		XmlUtil.writeAttrWhenExist(nodeHead, "position", this.position);
		XmlUtil.writeAttrWhenExist(nodeHead, "pattern", this.pattern);
		XmlUtil.writeAttrIntWhenExist(nodeHead, "fontSizeEnhanced", this.fontSizeEnhanced);
		node.addChild(nodeHead);

		super.toXmlMore(node);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.slideshow = XmlUtil.readAttrDefaultFalse(node, "slideshow");

		IXmlElement nodeHead = XmlUtil.getChild(node, "Head");
		// Without a Head child, the three header fields keep their current values.
		if (nodeHead != null) {
			this.position = XmlUtil.readAttrWhenExist(nodeHead, "position");
			this.pattern = XmlUtil.readAttrWhenExist(nodeHead, "pattern");
			this.fontSizeEnhanced = XmlUtil.readAttrIntWhenExist(nodeHead, "fontSizeEnhanced");
		}

		super.fromXmlMore(node);
	}

	public static class OneTabbed extends AbstractContainerWithBackground {
		private String headText;
		private AbstractDurationMode durationMode;

		@Override
		protected WidgetTypeName getWidgetTypeName() {
			return WidgetTypeName.OneTabbed;
		}

		@Override
		protected void toXmlMore(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "headText", this.headText);

			if (this.durationMode != null) {
				IXmlElement nodeDuration = XmlUtil.createNode("Duration");
				this.durationMode.toXml(nodeDuration);
				node.addChild(nodeDuration);
			}

			super.backgroundToXml(node);
			super.toXmlMore(node);
		}

		@Override
		protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
			this.headText = XmlUtil.readAttrWhenExist(node, "headText");

			// The duration is built by the AbstractDurationMode.createFromXml factory; with no
			// Duration child, the field stays as it was.
			IXmlElement nodeDuration = node.getChild("Duration");
			if (nodeDuration != null) {
				this.durationMode = AbstractDurationMode.createFromXml(nodeDuration);
			}

			super.backgroundFromXml(node);
			super.fromXmlMore(node);
		}
	}
}
