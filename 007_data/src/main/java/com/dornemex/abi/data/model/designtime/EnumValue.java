/*
 * Wraps a string-to-string map of enum keys and display values and converts it to and from an
 * Enums element that holds one Enum child per entry.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.Iterator;
import java.util.Map;

public class EnumValue {
	private Map<String, String> enumValue;

	public EnumValue(Map<String, String> enumValue) {
		this.enumValue = enumValue;
	}

	public Map<String, String> getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(Map<String, String> enumValue) {
		this.enumValue = enumValue;
	}

	/**
	 * Emits entries in the map's own iteration order; a null map throws NullPointerException.
	 */
	public IXmlElement toXml() {
		IXmlElement elements = XmlUtil.createNode("Enums");
		for (Map.Entry<String, String> entry : enumValue.entrySet()) {
			IXmlElement element = XmlUtil.createNode("Enum");
			element.setAttribute("key", entry.getKey());
			element.setAttribute("value", entry.getValue());
			elements.addChild(element);
		}
		return elements;
	}

	/**
	 * Adds entries to the existing map rather than replacing it, so the map must be non-null and
	 * mutable. A repeated key keeps the value from its last element.
	 */
	public void fromXml(IXmlElement node) {

		Iterator<IXmlElement> itEnums = node.getChildren().iterator();
		while (itEnums.hasNext()) {
			IXmlElement nodeEnum = itEnums.next();
			String key = nodeEnum.getAttribute("key");
			String value = nodeEnum.getAttribute("value");
			enumValue.put(key, value);
		}
	}

}
