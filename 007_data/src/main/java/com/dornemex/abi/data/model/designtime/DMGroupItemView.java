/*
 * Describes one item inside a data-set group and persists only its name, as the name attribute of
 * a GroupItemView XML element.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 数据集组内项描述
 */
public class DMGroupItemView extends AbstractDMViewItem {
	/**
	 * @param alias
	 */
	public DMGroupItemView(String alias) {
		// The alias argument is stored as the item's name.
		this.name = alias;
	}
	
	public DMGroupItemView() {

	}

	@Override
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("GroupItemView");
		node.setAttribute("name", name);
		return node;
	}

	@Override
	public void fromXml(IXmlElement node) {
		this.name = node.getAttribute("name");
	}
}
