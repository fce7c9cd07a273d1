/*
 * Implements the duration mode with one fixed duration, stored in the duration attribute and
 * defaulting to 10 when absent on read.
 */
package com.dornemex.abi.dashboard.model.slideshow;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

public class DurationByFixedTime extends AbstractDurationMode {

	private int duration;
	
	@Override
	protected DurationType getType() {
		return DurationType.ByFixedTime;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Always written, so reading a node produced here never falls back to the default.
		XmlUtil.writeAttrInt(node, "duration", duration);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		try {
			duration = XmlUtil.readAttrInt(node, "duration");
		} catch (XmlUtil.NullException e) {
			duration = 10;
		}
	}
}
