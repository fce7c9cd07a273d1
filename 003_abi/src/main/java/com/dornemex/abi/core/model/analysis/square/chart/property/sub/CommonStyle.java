/*
 * Holds text styling for a chart element as nullable values and copies them to and from attributes
 * of one XML element, each attribute named exactly as its field, so toXml and fromXml pair up by
 * name; font size, bold, italic and align have no setters here and are filled only by fromXml.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property.sub;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class CommonStyle {
	private String fontFamily;
	private Integer fontSize;
	private Boolean bold;
	private Boolean italic;
	private String color;
	private String align;

	public String getFontFamily() {
		return this.fontFamily;
	}

	public void setFontFamily(final String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public Integer getFontSize() {
		return this.fontSize;
	}

	
	public Boolean getBold() {
		return this.bold;
	}

	
	public Boolean getItalic() {
		return this.italic;
	}

	public String getColor() {
		return this.color;
	}

	public void setColor(final String color) {
		this.color = color;
	}

	public String getAlign() {
		return this.align;
	}

	
	/**
	 * Font size goes through the Int helper, bold and italic through the Bool helper, and the
	 * other three are written as strings, in the same order fromXml reads them.
	 */
	public void toXml(final IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "fontFamily", this.fontFamily);
		XmlUtil.writeAttrIntWhenExist(node, "fontSize", this.fontSize);
		XmlUtil.writeAttrBoolWhenExist(node, "bold", this.bold);
		XmlUtil.writeAttrBoolWhenExist(node, "italic", this.italic);
		XmlUtil.writeAttrWhenExist(node, "color", this.color);
		XmlUtil.writeAttrWhenExist(node, "align", this.align);
	}

	
	/**
	 * Every field is reassigned, so values set earlier through the setters are replaced by
	 * whatever the read helpers return for this node.
	 */
	public void fromXml(final IXmlElement node) {
		this.fontFamily = XmlUtil.readAttrWhenExist(node, "fontFamily");
		this.fontSize = XmlUtil.readAttrIntWhenExist(node, "fontSize");
		this.bold = XmlUtil.readAttrBoolWhenExist(node, "bold");
		this.italic = XmlUtil.readAttrBoolWhenExist(node, "italic");
		this.color = XmlUtil.readAttrWhenExist(node, "color");
		this.align = XmlUtil.readAttrWhenExist(node, "align");
	}
}
