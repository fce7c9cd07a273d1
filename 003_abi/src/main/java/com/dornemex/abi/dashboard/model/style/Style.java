/*
 * Keeps a shared text style as an ordered attribute map, copied to and from one XML node without
 * interpretation.
 */
package com.dornemex.abi.dashboard.model.style;

import com.dornemex.abi.common.xml.IXmlElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 仪表板中可被组件以styleId（在Styles中的序号）共用的文本样式，如fontSize、align等，
 * 属性按原样保存，不做解释
 */
public class Style {

	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public Map<String, String> getProperties() {
		return properties;
	}

	public void toXml(IXmlElement node) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			node.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	public void fromXml(IXmlElement node) {
		// Cleared first, so attributes missing from the node do not survive from an earlier read.
		properties.clear();
		for (String key : node.getAttributeKeys()) {
			properties.put(key, node.getAttribute(key));
		}
	}
}
