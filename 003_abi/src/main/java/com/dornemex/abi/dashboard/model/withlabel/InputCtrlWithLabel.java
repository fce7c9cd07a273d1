/*
 * Holds the optional front label settings of an input control and moves them to and from XML
 * attributes. The static helpers put these attributes in a WithLabel child node of the widget
 * element on write. On read, they accept either that child or, when it is absent, the same
 * attributes placed directly on the widget element.
 */
package com.dornemex.abi.dashboard.model.withlabel;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class InputCtrlWithLabel {

	private String frontLabel;
	private String frontLabelPosition;
	private Integer frontLabelLength;
	private Integer fontSizeEnhanced;

	public void toXml(IXmlElement node) {
		// Fields are written and read under the same attribute names, so toXml and fromXml must be
		// changed together.
		XmlUtil.writeAttrWhenExist(node, "frontLabel", frontLabel);
		XmlUtil.writeAttrWhenExist(node, "frontLabelPosition", frontLabelPosition);
		XmlUtil.writeAttrIntWhenExist(node, "frontLabelLength", frontLabelLength);
		XmlUtil.writeAttrIntWhenExist(node, "fontSizeEnhanced", fontSizeEnhanced);
	}
	

	public void fromXml(IXmlElement node) {
		frontLabel = XmlUtil.readAttrWhenExist(node, "frontLabel");
		frontLabelPosition = XmlUtil.readAttrWhenExist(node, "frontLabelPosition");
		frontLabelLength = XmlUtil.readAttrIntWhenExist(node, "frontLabelLength");
		fontSizeEnhanced = XmlUtil.readAttrIntWhenExist(node, "fontSizeEnhanced");
	}
	
	public static void withLabelToXml(InputCtrlWithLabel withLabel, IXmlElement nodeWidget) {
		// A null label writes nothing, so the widget element gets no WithLabel child.
		if (withLabel != null) {
			IXmlElement nodeLabel = XmlUtil.createNode("WithLabel");
			withLabel.toXml(nodeLabel);
			nodeWidget.addChild(nodeLabel);
		}
	}
	

	public static InputCtrlWithLabel withLabelFromXml(IXmlElement nodeWidget) {
		// The method always returns a new object and never returns null, even when the element
		// carries no label data.
		InputCtrlWithLabel withLabel = new InputCtrlWithLabel();
		IXmlElement nodeLabel = XmlUtil.getChild(nodeWidget, "WithLabel");
		if (nodeLabel == null) {
			//提供兼容性。
			withLabel.fromXml(nodeWidget);
		} else {
			withLabel.fromXml(nodeLabel);
		}
		return withLabel;
	}
	

}
