/*
 * Holds the settings for chart data labels as nullable wrapper values, reads them from either of
 * two XML layouts and always writes the newer one. fromXml reads unprefixed attributes from the
 * label's own element, while fromXmlLegacy reads the same eleven fields from label-prefixed
 * attributes on the parent element. toXml only emits the unprefixed names, so a model loaded
 * through the legacy path is saved in the current layout. The is-methods give callers a primitive
 * view in which an unset flag counts as false.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property.sub;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class DataLabelProperty {
	/**
	 * Null means no value was read or set; getShow returns it as is, while isShow maps it to
	 * false.
	 */
	private Boolean show;

	private Boolean overlappable;

	private String format;

	private Integer contentType;

	private String position;

	private String textColor;

	private Integer textSize;

	private Boolean textBold;

	private Boolean textItalic;

	/**
	 * Kept as a bare integer code; this class gives its values no meaning and only stores and
	 * copies them.
	 */
	private Integer overlapStrategy;

	private Integer percentDecimal;

	public Boolean getShow() {
		return this.show;
	}

	public void setShow(final Boolean show) {
		this.show = show;
	}

	public Boolean getOverlappable() {
		return this.overlappable;
	}

	public void setOverlappable(final Boolean overlappable) {
		this.overlappable = overlappable;
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(final String format) {
		this.format = format;
	}

	public Integer getContentType() {
		return this.contentType;
	}

	public void setContentType(final Integer contentType) {
		this.contentType = contentType;
	}

	public String getPosition() {
		return this.position;
	}

	public void setPosition(final String position) {
		this.position = position;
	}

	public String getTextColor() {
		return this.textColor;
	}

	public void setTextColor(final String textColor) {
		this.textColor = textColor;
	}

	public Integer getTextSize() {
		return this.textSize;
	}

	public void setTextSize(final Integer textSize) {
		this.textSize = textSize;
	}

	public Boolean getTextBold() {
		return this.textBold;
	}

	public void setTextBold(final Boolean textBold) {
		this.textBold = textBold;
	}

	public Boolean getTextItalic() {
		return this.textItalic;
	}

	public void setTextItalic(final Boolean textItalic) {
		this.textItalic = textItalic;
	}

	public Integer getOverlapStrategy() {
		return this.overlapStrategy;
	}

	public void setOverlapStrategy(final Integer overlapStrategy) {
		this.overlapStrategy = overlapStrategy;
	}

	public Integer getPercentDecimal() {
		return this.percentDecimal;
	}

	public void setPercentDecimal(final Integer percentDecimal) {
		this.percentDecimal = percentDecimal;
	}

	/**
	 * Null and false both yield false and only TRUE yields true, which avoids the
	 * NullPointerException that unboxing a null getShow() result would throw.
	 */
	public boolean isShow() {
		return (this.show != null) && this.show;
	}

	public boolean isOverlappable() {
		return (this.overlappable != null) && this.overlappable;
	}

	public boolean isTextBold() {
		return (this.textBold != null) && this.textBold;
	}

	public boolean isTextItalic() {
		return (this.textItalic != null) && this.textItalic;
	}

	/**
	 * Numbers go through the Int helper and flags through the Bool helper, in the same order
	 * fromXml reads them; only the unprefixed names are written here, never the legacy ones.
	 */
	public void toXml(final IXmlElement node) {
		XmlUtil.writeAttrBoolWhenExist(node, "show", this.show);
		XmlUtil.writeAttrBoolWhenExist(node, "overlappable", this.overlappable);
		XmlUtil.writeAttrWhenExist(node, "format", this.format);
		XmlUtil.writeAttrIntWhenExist(node, "contentType", this.contentType);
		XmlUtil.writeAttrWhenExist(node, "position", this.position);
		XmlUtil.writeAttrWhenExist(node, "textColor", this.textColor);
		XmlUtil.writeAttrIntWhenExist(node, "textSize", this.textSize);
		XmlUtil.writeAttrBoolWhenExist(node, "textBold", this.textBold);
		XmlUtil.writeAttrBoolWhenExist(node, "textItalic", this.textItalic);
		XmlUtil.writeAttrIntWhenExist(node, "overlapStrategy", this.overlapStrategy);
		XmlUtil.writeAttrIntWhenExist(node, "percentDecimal", this.percentDecimal);
	}

	/**
	 * Every field is reassigned, so a call replaces all prior state with what this node yields.
	 */
	public void fromXml(final IXmlElement node) {

		this.show = XmlUtil.readAttrBoolWhenExist(node, "show");
		this.overlappable = XmlUtil.readAttrBoolWhenExist(node, "overlappable");
		this.format = XmlUtil.readAttrWhenExist(node, "format");
		this.contentType = XmlUtil.readAttrIntWhenExist(node, "contentType");
		this.position = XmlUtil.readAttrWhenExist(node, "position");
		this.textColor = XmlUtil.readAttrWhenExist(node, "textColor");
		this.textSize = XmlUtil.readAttrIntWhenExist(node, "textSize");
		this.textBold = XmlUtil.readAttrBoolWhenExist(node, "textBold");
		this.textItalic = XmlUtil.readAttrBoolWhenExist(node, "textItalic");
		this.overlapStrategy = XmlUtil.readAttrIntWhenExist(node, "overlapStrategy");
		this.percentDecimal = XmlUtil.readAttrIntWhenExist(node, "percentDecimal");
	}

	/**
	 * Takes the parent element rather than a label element: each field comes from a parent
	 * attribute whose name puts label in front of the field name, such as labelTextSize for
	 * textSize, except show, which reads showLabel.
	 */
	public void fromXmlLegacy(final IXmlElement parentNode) {

		this.show = XmlUtil.readAttrBoolWhenExist(parentNode, "showLabel");
		this.overlappable = XmlUtil.readAttrBoolWhenExist(parentNode, "labelOverlappable");
		this.format = XmlUtil.readAttrWhenExist(parentNode, "labelFormat");
		this.contentType = XmlUtil.readAttrIntWhenExist(parentNode, "labelContentType");
		this.position = XmlUtil.readAttrWhenExist(parentNode, "labelPosition");
		this.textColor = XmlUtil.readAttrWhenExist(parentNode, "labelTextColor");
		this.textSize = XmlUtil.readAttrIntWhenExist(parentNode, "labelTextSize");
		this.textBold = XmlUtil.readAttrBoolWhenExist(parentNode, "labelTextBold");
		this.textItalic = XmlUtil.readAttrBoolWhenExist(parentNode, "labelTextItalic");
		this.overlapStrategy = XmlUtil.readAttrIntWhenExist(parentNode, "labelOverlapStrategy");
		this.percentDecimal = XmlUtil.readAttrIntWhenExist(parentNode, "labelPercentDecimal");
	}
}
