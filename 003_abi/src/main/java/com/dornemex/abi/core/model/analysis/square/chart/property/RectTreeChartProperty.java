/*
 * Carries treemap settings: a hide-negative flag, a colour legend format, and an optional
 * continuous colour scale. The colour scale is saved as a nested ContinuousColor child node rather
 * than as an attribute. fromXmlMore reads back what toXmlMore writes, and toRenderAttr passes only
 * the label and hide-negative flags to the renderer.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;

import java.util.HashMap;
import java.util.Map;

/**
 * 矩形树图
 */
public class RectTreeChartProperty extends AbstractChartProperty {

	private Boolean hideNegative;
	private String legendFormat;
	private ContinuousColor continuousColor;

	public boolean isHideNegative() {
		// Null, as when the attribute is missing, counts as false.
		return Boolean.TRUE.equals(hideNegative);
	}

	/**
	 * 颜色图例格式化模板
	 * @return
	 */
	public String getLegendFormat() {
		return legendFormat;
	}

	public ContinuousColor getContinuousColor() {
		return continuousColor;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", this.hideNegative);
		XmlUtil.writeAttrWhenExist(node, "legendFormat", this.legendFormat);
		// With no colour scale no child node is added, and reading such a node leaves the field
		// null.
		if (this.continuousColor != null) {
			IXmlElement nodeContinuousColor = XmlUtil.createNode("ContinuousColor");
			this.continuousColor.toXml(nodeContinuousColor);
			node.addChild(nodeContinuousColor);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");
		this.legendFormat = XmlUtil.readAttrWhenExist(node, "legendFormat");

		// Cleared first so that reading a node without the child does not keep a colour scale from
		// an earlier read.
		this.continuousColor = null;
		IXmlElement nodeContinuousColor = XmlUtil.getChild(node, "ContinuousColor");
		if (nodeContinuousColor != null) {
			this.continuousColor = new ContinuousColor();
			this.continuousColor.fromXml(nodeContinuousColor);
		}
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("showLabel", this.isShowLabel());
		attr.put("hideNegative", this.isHideNegative());
		return attr;
	}

}
