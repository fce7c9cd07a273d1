/*
 * Holds a radar chart's settings, saves them to the chart's XML node with toXmlMore, restores them
 * with fromXmlMore, and builds the renderer's value map with toRenderAttr. The two flags store
 * null in place of false. The outer-circle choice has no setter and is filled only from XML.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * 雷达图属性
 */
public class RadarChartProperty extends AbstractChartProperty {

	private String axisFormat;
	/**
	 * Only the exact text "measure" counts. Null or any other value makes isMeasureOutside false.
	 */
	private String outerCircle;
	private Boolean showRulerMarkLabel;
	private Boolean fillColor;
	
	/**
	 * 雷达图刻度格式化模板
	 * @return
	 */
	public String getRadarFormatString() {
		return axisFormat;
	}

	public void setRadarFormatString(String axisFormat) {
		this.axisFormat = axisFormat;
	}

	/**
	 * 刻度尺外圈是否是度量
	 * @return
	 */
	public boolean isMeasureOutside() {
		return "measure".equals(outerCircle);
	}

	/**
	 * 设置是否显示刻度标签
	 * @param showRulerMarkLabel
	 */
	public void setShowRulerMarkLabel(boolean showRulerMarkLabel) {
		// False is stored as null, so turning the flag off gives the same unset state as a node
		// without the attribute. isShowRulerMarkLabel maps null back to false.
		this.showRulerMarkLabel = showRulerMarkLabel ? true : null;
	}
	
	public boolean isShowRulerMarkLabel() {
		return showRulerMarkLabel != null ? showRulerMarkLabel : false;
	}
	
	/**
	 * 设置是否填充颜色
	 * @param fillColor
	 */
	public void setFillColor(boolean fillColor) {
		this.fillColor = fillColor ? true : null;
	}
	
	public boolean isFillColor() {
		return fillColor != null ? fillColor : false;
	}
	
	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "outerCircle", this.outerCircle);
		XmlUtil.writeAttrBoolWhenExist(node, "showRulerMarkLabel", showRulerMarkLabel);
		XmlUtil.writeAttrBoolWhenExist(node, "fillColor", fillColor);
		XmlUtil.writeAttrWhenExist(node, "axisFormat", this.axisFormat);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.outerCircle = XmlUtil.readAttrWhenExist(node, "outerCircle");
		this.showRulerMarkLabel = XmlUtil.readAttrBoolWhenExist(node, "showRulerMarkLabel");
		this.fillColor = XmlUtil.readAttrBoolWhenExist(node, "fillColor");
		this.axisFormat = XmlUtil.readAttrWhenExist(node, "axisFormat");
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("showLabel", this.isShowLabel());
		attr.put("labelOverlappable",this.isLabelOverlappable());
		// The template goes out unchanged and is null when the attribute was absent.
		attr.put("radarFormatString", this.getRadarFormatString());
		attr.put("showRulerMarkLabel", this.isShowRulerMarkLabel());
		attr.put("fillColor", this.isFillColor());
		return attr;
	}
}
