/*
 * Holds an ordered list of link targets and round-trips it through XML. toXml appends one "Item"
 * child per entry, with bizUiId, name and foreignKey attributes. fromXml rebuilds the list from
 * those children in document order. Entries are only created by fromXml, because the item fields
 * are private and have no setters.
 */
package com.dornemex.abi.core.model.analysis.common.linkage;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 联查目标：可从分析结果联查的业务界面及传给它的外键字段
 */
public class LinkTargets {

	private List<LinkTargetItem> items = new ArrayList<LinkTargetItem>();

	public int getItemsCount() {
		return items.size();
	}

	public LinkTargetItem getItem(int index) {
		return items.get(index);
	}

	public void toXml(IXmlElement node) {
		for (LinkTargetItem item : items) {
			IXmlElement itemNode = XmlUtil.createNode("Item");
			XmlUtil.writeAttrWhenExist(itemNode, "bizUiId", item.bizUiId);
			XmlUtil.writeAttrWhenExist(itemNode, "name", item.name);
			XmlUtil.writeAttrWhenExist(itemNode, "foreignKey", item.foreignKey);
			node.addChild(itemNode);
		}
	}

	public void fromXml(IXmlElement node) {
		// Clearing first makes each read replace the list rather than add to it; a node with no
		// Item children leaves the list empty.
		items.clear();
		for (IXmlElement itemNode : XmlUtil.getChildren(node, "Item")) {
			LinkTargetItem item = new LinkTargetItem();
			item.bizUiId = XmlUtil.readAttrWhenExist(itemNode, "bizUiId");
			item.name = XmlUtil.readAttrWhenExist(itemNode, "name");
			item.foreignKey = XmlUtil.readAttrWhenExist(itemNode, "foreignKey");
			items.add(item);
		}
	}

	/**
	 * 一个联查目标：业务界面标识、显示名及外键字段的全名
	 */
	public static class LinkTargetItem {
		/**
		 * The outer class reads and writes these private fields directly; only foreignKey has a
		 * getter.
		 */
		private String bizUiId;
		private String name;
		private String foreignKey;

		public String getForeignKey() {
			return foreignKey;
		}
	}
}
