/*
 * Adds an even-angle flag to the shared pie settings. The flag is handled after the parent's XML
 * and render steps, stored as an averageAngle attribute and sent to the renderer as a plain
 * boolean.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.Map;

public class RoseChartProperty extends AbstractPieChartProperty {

	private Boolean averageAngle;

	public boolean isAverageAngle() {
		// Null, from a missing attribute, reads as false.
		return averageAngle != null && averageAngle;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		super.toXmlMore(node);
		XmlUtil.writeAttrBoolWhenExist(node, "averageAngle", this.averageAngle);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		super.fromXmlMore(node);
		this.averageAngle = XmlUtil.readAttrBoolWhenExist(node, "averageAngle");
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = super.toRenderAttr();
		attr.put("averageAngle", this.isAverageAngle());
		return attr;
	}

}
