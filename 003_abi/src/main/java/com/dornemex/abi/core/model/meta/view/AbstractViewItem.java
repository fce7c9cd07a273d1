/*
 * Base type for view entries, with helpers that write a list of them as Item children of a
 * ViewItems node and read that list back. On reading, the subclass is chosen from each node's
 * shape; the JSON decoder chooses it by whether a fields attribute is present.
 */
package com.dornemex.abi.core.model.meta.view;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractViewItem {
	
	abstract void toXml(IXmlElement node);
	abstract void fromXml(IXmlElement node);
	
	public static IXmlElement itemsToXml(List<AbstractViewItem> viewItems) {
		IXmlElement nodeItems = XmlUtil.createNode("ViewItems");
		
		for (AbstractViewItem item : viewItems) {
			IXmlElement nodeItem = XmlUtil.createNode("Item");
			item.toXml(nodeItem);
			nodeItems.addChild(nodeItem);
		}
		
		return nodeItems;
	}
	
	/**
	 * Returns null, not an empty list, when the parent has no ViewItems child.
	 */
	public static List<AbstractViewItem> itemsFromXml(IXmlElement nodeParent) {
		IXmlElement nodeItems = nodeParent.getChild("ViewItems");
		if (nodeItems == null) { 
			return null; 
		}
		
		List<IXmlElement> children = XmlUtil.getChildren(nodeItems, "Item");
		List<AbstractViewItem> viewItems = new ArrayList<AbstractViewItem>(children.size());
		for (IXmlElement nodeItem : children) {
			AbstractViewItem item;
			// Groups always write a Fields child and single items write only an attribute, so a
			// childless Item becomes a MetaFieldItem and any other Item becomes a MetaFieldGroup.
			if (nodeItem.getChildren().isEmpty()) {
				item = new MetaFieldItem("");
			} else {
				item = new MetaFieldGroup("", "");
			}
			
			item.fromXml(nodeItem);
			viewItems.add(item);
		}
		return viewItems;
	}
	
	public static class JsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractViewItem> {
		@Override
		protected AbstractViewItem decode(Json json) {
			if (json.hasAttr("fields")) {
				return fromJson(json, MetaFieldGroup.class);
			} else {
				return fromJson(json, MetaFieldItem.class);
			}
		}
	}
}
