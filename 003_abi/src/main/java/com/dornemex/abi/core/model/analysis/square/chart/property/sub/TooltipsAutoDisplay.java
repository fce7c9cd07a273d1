/*
 * Stores how many units tooltips auto-display as one int, written to and read from a duration
 * attribute, defaulting to 2.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property.sub;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class TooltipsAutoDisplay {
	private int duration = 2;//默认2

	public void toXml(final IXmlElement node) {
		XmlUtil.writeAttrInt(node, "duration", this.duration);
	}

	
	public void fromXml(final IXmlElement node) {
		try{
			this.duration = XmlUtil.readAttrInt(node, "duration");
		}catch(final XmlUtil.NullException e){
			this.duration = 2;
		}
	}
}
