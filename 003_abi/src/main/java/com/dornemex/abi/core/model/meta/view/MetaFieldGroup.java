/*
 * A named view entry with a display name that holds an ordered list of single field items, stored
 * in XML as attributes plus a Fields node of Item children.
 */
package com.dornemex.abi.core.model.meta.view;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class MetaFieldGroup extends AbstractViewItem {

	private String name;
	
	private String displayName;
	
	/**
	 * Starts empty so that fromXml can fill a fresh group; setFieldItems stores the caller's list
	 * as given, and toXml and fromXml both need it non-null.
	 */
	private List<MetaFieldItem> fields = new ArrayList<MetaFieldItem>();
	
	public MetaFieldGroup(String name, String displayName) {
		setName(name);
		setDisplayName(displayName);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setFieldItems(List<MetaFieldItem> items) {
		this.fields = items;
	}
	
	public List<MetaFieldItem> getFieldItems() {
		return this.fields;
	}
	
	@Override
	void toXml(IXmlElement node) {
		XmlUtil.writeAttrNotNull(node, "name", name);
		XmlUtil.writeAttrNotNull(node, "displayName", displayName);
		
		IXmlElement nodeFields = XmlUtil.createNode("Fields");
		for (MetaFieldItem fieldItem : fields) {
			IXmlElement nodeFieldItem = XmlUtil.createNode("Item");
			fieldItem.toXml(nodeFieldItem);
			nodeFields.addChild(nodeFieldItem);
		}
		// The Fields node is added even when the list is empty, which is what lets itemsFromXml
		// recognise this Item as a group.
		node.addChild(nodeFields);
	}

	@Override
	void fromXml(IXmlElement node) {
		name = XmlUtil.readAttrWhenExist(node, "name");
		displayName = XmlUtil.readAttrWhenExist(node, "displayName");
		
		List<IXmlElement> children;
		try {
			IXmlElement nodeFields = XmlUtil.getChildNotNull(node, "Fields");
			children = XmlUtil.getChildren(nodeFields,"Item");
		} catch (XmlUtil.NullException e) {
			children = new ArrayList<IXmlElement>();
		}
		
		for (IXmlElement nodeFieldItem : children) {
			MetaFieldItem fieldItem = new MetaFieldItem("");
			fieldItem.fromXml(nodeFieldItem);
			// Items are appended to the current list, so reading into a group that already has
			// fields keeps the old ones ahead of the new.
			fields.add(fieldItem);
		}
	}

}
