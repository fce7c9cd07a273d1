/*
 * Describes a data-set group with a name, an alias and a list of member items. toXml and fromXml
 * persist only name and alias on a GroupView element, so the items list is neither written nor
 * read there.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集分组描述
 */
public class DMGroupView extends AbstractDMViewItem {
	private String alias;
	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	private List<DMGroupItemView> items = new ArrayList<DMGroupItemView>();

	public List<DMGroupItemView> getItems() {
		return items;
	}

	public void setItems(List<DMGroupItemView> items) {
		this.items = items;
	}

	public void removeItems(List<AbstractDMViewItem> removedmGroupViewItems) {
		// The list can be null after setItems(null), hence the guard; removal matches items by
		// equals.
		if (this.items!=null){
			this.items.removeAll(removedmGroupViewItems);
		}
		
	}

	public void removeItem(DMGroupItemView removeDMGroupItemView) {
		if (this.items!=null){
			this.items.remove(removeDMGroupItemView);
		}
		
	}
	/**
	 * @param dmGroupItemView
	 */
	public void addItem(DMGroupItemView dmGroupItemView) {
		// Recreates the list when setItems has left it null.
		if (items==null){
			items = new ArrayList<DMGroupItemView>();
		}
		items.add(dmGroupItemView);
	}
	@Override
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("GroupView");
		node.setAttribute("name", name);
		node.setAttribute("alias", alias);
		return node;
	}
	@Override
	public void fromXml(IXmlElement node) {
		this.name = node.getAttribute("name");
		this.alias = node.getAttribute("alias");
	}
}
