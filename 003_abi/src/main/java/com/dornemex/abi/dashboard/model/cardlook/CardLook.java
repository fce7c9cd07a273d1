/*
 * Keeps a card's look as raw XML, meaning every attribute except type plus deep copies of every
 * child, and writes it back unchanged onto another node. Children are copied both when read and
 * when written, so later edits to either node never reach the stored parts.
 */
package com.dornemex.abi.dashboard.model.cardlook;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 卡片外观定义（取自另一个模型的某个卡片），属性和子节点按原样保存；
 * 与它同处一个节点的"type"属性属于卡片边框，不归它管
 */
public class CardLook {

	private static final String ATTR_TYPE = "type";

	private Map<String, String> properties = new LinkedHashMap<String, String>();
	private List<IXmlElement> parts = new ArrayList<IXmlElement>();

	public void toXml(IXmlElement node) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			node.setAttribute(entry.getKey(), entry.getValue());
		}
		for (IXmlElement part : parts) {
			node.addChild(copy(part));
		}
	}

	public void fromXml(IXmlElement node) {
		properties.clear();
		parts.clear();
		for (String key : node.getAttributeKeys()) {
			// type is skipped on read, so writing the look never overwrites the target node's own
			// type.
			if (!ATTR_TYPE.equals(key)) {
				properties.put(key, node.getAttribute(key));
			}
		}
		for (IXmlElement child : node.getChildren()) {
			parts.add(copy(child));
		}
	}

	/**
	 * Recursive copy of name, attributes, text and children; text is set only when it is non-null.
	 */
	private static IXmlElement copy(IXmlElement source) {
		IXmlElement target = XmlUtil.createNode(source.getName());
		for (String key : source.getAttributeKeys()) {
			target.setAttribute(key, source.getAttribute(key));
		}
		if (source.getText() != null) {
			target.setText(source.getText());
		}
		for (IXmlElement child : source.getChildren()) {
			target.addChild(copy(child));
		}
		return target;
	}
}
