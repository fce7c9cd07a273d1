/*
 * Stores a chart's jump targets as a private ordered list and persists them as "Item" children
 * with name, type and target attributes. fromXml replaces the list from those children, and toXml
 * writes them back in the same order. Only the count is exposed, so entries are reached only
 * through XML.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property.sub;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表的跳转设置：点击图表时可跳转到的目标
 */
public class JumpSettings {

	private List<JumpItem> items = new ArrayList<JumpItem>();

	public int getItemsCount() {
		return items.size();
	}

	public void toXml(IXmlElement node) {
		for (JumpItem item : items) {
			IXmlElement itemNode = XmlUtil.createNode("Item");
			XmlUtil.writeAttrWhenExist(itemNode, "name", item.name);
			XmlUtil.writeAttrWhenExist(itemNode, "type", item.type);
			XmlUtil.writeAttrWhenExist(itemNode, "target", item.target);
			node.addChild(itemNode);
		}
	}

	public void fromXml(IXmlElement node) {
		// Clearing first makes each read a full replacement; with no Item children the list ends
		// empty.
		items.clear();
		for (IXmlElement itemNode : XmlUtil.getChildren(node, "Item")) {
			JumpItem item = new JumpItem();
			item.name = XmlUtil.readAttrWhenExist(itemNode, "name");
			item.type = XmlUtil.readAttrWhenExist(itemNode, "type");
			item.target = XmlUtil.readAttrWhenExist(itemNode, "target");
			items.add(item);
		}
	}

	/**
	 * 一个跳转目标：显示名、目标类型及目标标识
	 */
	private static class JumpItem {
		private String name;
		private String type;
		private String target;
	}
}
