/*
 * Models a page title bar: a container with background that keeps an optional frozen flag and an
 * optional Surface of colours and a separator line width, stored as XML attributes and a Surface
 * child element.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

class PageTitleBar extends AbstractContainerWithBackground {
	private Boolean frozen;
	private PageTitleBar.Surface surface;

	@Override
	protected WidgetTypeName getWidgetTypeName() {
		return WidgetTypeName.PageTitleBar;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrBoolWhenExist(node, "frozen", this.frozen);

		// Surface is optional; when it is absent no Surface child is written, and fromXmlMore then
		// leaves the field null.
		if (this.surface != null) {
			IXmlElement nodeSurface = XmlUtil.createNode("Surface");
			this.surface.toXml(nodeSurface);
			node.addChild(nodeSurface);
		}

		super.backgroundToXml(node);
		super.toXmlMore(node);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.frozen = XmlUtil.readAttrBoolWhenExist(node, "frozen");
		// Reset before reading, so a reused instance drops a surface that the new document lacks.
		this.surface = null;

		IXmlElement nodeSurface = XmlUtil.getChild(node, "Surface");
		if (nodeSurface != null) {
			this.surface = new Surface();
			this.surface.fromXml(nodeSurface);
		}

		super.backgroundFromXml(node);
		super.fromXmlMore(node);
	}

	public static class Surface {
		private String backgroundColor;
		private Integer separaterLineWidth;
		private String separaterColor;

		/**
		 * Each attribute is written only when its value is set.
		 */
		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "backgroundColor", this.backgroundColor);
			XmlUtil.writeAttrIntWhenExist(node, "separaterLineWidth", this.separaterLineWidth);
			XmlUtil.writeAttrWhenExist(node, "separaterColor", this.separaterColor);
		}

		public void fromXml(IXmlElement node) {
			this.backgroundColor = XmlUtil.readAttrWhenExist(node, "backgroundColor");
			this.separaterLineWidth = XmlUtil.readAttrIntWhenExist(node, "separaterLineWidth");
			this.separaterColor = XmlUtil.readAttrWhenExist(node, "separaterColor");
		}
	}
}
