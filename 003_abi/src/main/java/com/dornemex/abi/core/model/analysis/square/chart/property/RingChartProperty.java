/*
 * Extends the shared pie settings with a ring chart's total display, ring width and an optional
 * centre block for the total. Each XML and render method calls the parent version first and then
 * adds its own entries, so the pie settings are handled before these. The nested TotalCenter holds
 * the centre label and two optional text styles, stored as ValueStyle and LabelStyle child nodes.
 * styleToMap turns those styles into the plain maps the renderer receives.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * 环形图属性
 */
public class RingChartProperty extends AbstractPieChartProperty {

	private Boolean showTotal;
	private Integer ringWidthRatio;
	private TotalCenter totalCenter;

	/**
	 * 是否显示总计值
	 * @return
	 */
	public boolean isShowTotal() {
		return showTotal == null ? false : showTotal;
	}

	public void setShowTotal(boolean isShowTotal) {
		// Off is stored as null, the same as a missing attribute, and isShowTotal reads null as
		// false.
		this.showTotal = isShowTotal ? true : null;
	}

	/**
	 * 环宽比
	 * @return 默认3
	 */
	public int getRingWidthRatio() {
		// Null, when the ratio was never set or read, falls back to 3.
		return ringWidthRatio == null ? 3 : ringWidthRatio;
	}

	public void setRingWidthRatio(Integer ringWidthRatio) {
		this.ringWidthRatio = ringWidthRatio;
	}

	public TotalCenter getTotalCenter() {
		return totalCenter;
	}

	public void setTotalCenter(TotalCenter totalCenter) {
		this.totalCenter = totalCenter;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		super.toXmlMore(node);
		XmlUtil.writeAttrBoolWhenExist(node, "showTotal", this.showTotal);
		XmlUtil.writeAttrIntWhenExist(node, "ringWidthRatio", this.ringWidthRatio);
		if (this.totalCenter != null) {
			IXmlElement nodeTotalCenter = XmlUtil.createNode("TotalCenter");
			this.totalCenter.toXml(nodeTotalCenter);
			node.addChild(nodeTotalCenter);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		super.fromXmlMore(node);
		this.showTotal = XmlUtil.readAttrBoolWhenExist(node, "showTotal");
		this.ringWidthRatio = XmlUtil.readAttrIntWhenExist(node, "ringWidthRatio");
		IXmlElement nodeTotalCenter = node.getChild("TotalCenter");
		if (nodeTotalCenter != null) {
			this.totalCenter = new TotalCenter();
			this.totalCenter.fromXml(nodeTotalCenter);
		}
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = super.toRenderAttr();
		attr.put("showTotal", this.isShowTotal());
		// A ring width ratio r becomes a hollow ratio of 1 - r * 0.1. The default 3 gives about
		// 0.7, and 10 gives 0.
		attr.put("hollowRatio", 1 - this.getRingWidthRatio() * 0.1);
		if (totalCenter != null) {
			// The three centre keys are put only when a centre block exists. styleToMap yields
			// null for a style that is not set.
			attr.put("totalValueStyle", styleToMap(totalCenter.getValueStyle()));
			attr.put("totalLabel", totalCenter.getLabel());
			attr.put("totalLabelStyle", styleToMap(totalCenter.getLabelStyle()));
		}
		return attr;
	}

	/**
	 * Copies only the style properties that are set. A style with nothing set yields an empty map,
	 * while a null style yields null.
	 */
	private Map<String, Object> styleToMap(CommonStyle style) {
		if (style == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		if (style.getFontSize() != null) {
			map.put("fontSize", style.getFontSize());
		}
		if (style.getBold() != null) {
			map.put("bold", style.getBold());
		}
		if (style.getItalic() != null) {
			map.put("italic", style.getItalic());
		}
		if (style.getColor() != null) {
			map.put("color", style.getColor());
		}
		return map;
	}

	public static class TotalCenter {

		private CommonStyle valueStyle;
		private String label;
		private CommonStyle labelStyle;

		public CommonStyle getValueStyle() {
			return valueStyle;
		}

		public void setValueStyle(CommonStyle valueStyle) {
			this.valueStyle = valueStyle;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public CommonStyle getLabelStyle() {
			return labelStyle;
		}

		public void setLabelStyle(CommonStyle labelStyle) {
			this.labelStyle = labelStyle;
		}

		/**
		 * Writes the label attribute, then one child node for each style that is present. fromXml
		 * reads the same names back.
		 */
		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "label", this.label);
			if (valueStyle != null) {
				IXmlElement vs = XmlUtil.createNode("ValueStyle");
				valueStyle.toXml(vs);
				node.addChild(vs);
			}
			if (labelStyle != null) {
				IXmlElement ls = XmlUtil.createNode("LabelStyle");
				labelStyle.toXml(ls);
				node.addChild(ls);
			}
		}

		public void fromXml(IXmlElement node) {
			this.label = XmlUtil.readAttrWhenExist(node, "label");
			IXmlElement vs = node.getChild("ValueStyle");
			if (vs != null) {
				this.valueStyle = new CommonStyle();
				this.valueStyle.fromXml(vs);
			}
			IXmlElement ls = node.getChild("LabelStyle");
			if (ls != null) {
				this.labelStyle = new CommonStyle();
				this.labelStyle.fromXml(ls);
			}
		}

	}

}
