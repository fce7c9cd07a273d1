/*
 * Holds an optional preview width, height and four paddings as nullable Integers and moves them to
 * and from same-named XML attributes. The class exposes no accessors, so within this code its
 * values enter only through fromXml and leave only through toXml. SquarePreperences calls both on
 * a PreviewSetup child element.
 */
package com.dornemex.abi.core.model.analysis.square.preferences;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

public class PreviewSetup {
	private Integer	width;
	private Integer	height;
	private Integer	paddingLeft;
	private Integer	paddingRight;
	private Integer	paddingTop;
	private Integer	paddingBottom;

	public void toXml(final IXmlElement node) {
		XmlUtil.writeAttrIntWhenExist(node, "width", this.width);
		XmlUtil.writeAttrIntWhenExist(node, "height", this.height);
		XmlUtil.writeAttrIntWhenExist(node, "paddingLeft", this.paddingLeft);
		XmlUtil.writeAttrIntWhenExist(node, "paddingRight", this.paddingRight);
		XmlUtil.writeAttrIntWhenExist(node, "paddingTop", this.paddingTop);
		XmlUtil.writeAttrIntWhenExist(node, "paddingBottom", this.paddingBottom);
	}

	/**
	 * Each of the six fields is reassigned from the node, in the same order toXml writes them.
	 */
	public void fromXml(final IXmlElement node) throws PersistentModelParseException {
		this.width = XmlUtil.readAttrIntWhenExist(node, "width");
		this.height = XmlUtil.readAttrIntWhenExist(node, "height");
		this.paddingLeft = XmlUtil.readAttrIntWhenExist(node, "paddingLeft");
		this.paddingRight = XmlUtil.readAttrIntWhenExist(node, "paddingRight");
		this.paddingTop = XmlUtil.readAttrIntWhenExist(node, "paddingTop");
		this.paddingBottom = XmlUtil.readAttrIntWhenExist(node, "paddingBottom");
	}
}
