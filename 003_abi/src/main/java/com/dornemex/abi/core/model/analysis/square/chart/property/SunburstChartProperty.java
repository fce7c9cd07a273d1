/*
 * Keeps a sunburst chart's hide-negative flag and legend order mode and stores both as attributes
 * of the chart's XML node. Only the label and hide-negative flags are rendered.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.pie.LegendOrderMode;

import java.util.HashMap;
import java.util.Map;

public class SunburstChartProperty extends AbstractChartProperty {

	private Boolean hideNegative;
	private LegendOrderMode legendOrderMode;

	public boolean isHideNegative() {
		return Boolean.TRUE.equals(hideNegative);
	}

	public LegendOrderMode getLegendOrderMode() {
		return this.legendOrderMode;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", this.hideNegative);
		// A null mode writes no attribute, and reading that node back then gives AUTO.
		if (this.legendOrderMode != null) {
			XmlUtil.writeAttrNotNull(node, "legendOrderMode", this.legendOrderMode.toPersistance());
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");
		String mode = XmlUtil.readAttrWhenExist(node, "legendOrderMode");
		// A missing attribute becomes AUTO rather than null. Before any read the field is null,
		// and after a read it holds AUTO or the result of fromPersistance for the stored text.
		this.legendOrderMode = mode == null ? LegendOrderMode.AUTO : LegendOrderMode.fromPersistance(mode);
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("showLabel", this.isShowLabel());
		attr.put("hideNegative", this.isHideNegative());
		return attr;
	}

}
