/*
 * A view entry that refers to one field by name and stores only that name as an XML attribute.
 */
package com.dornemex.abi.core.model.meta.view;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class MetaFieldItem extends AbstractViewItem {

	private String name;

	public MetaFieldItem(String fieldName) {
		setAssociatedFieldName(fieldName);
	}

	public void setAssociatedFieldName(String name) {
		this.name = name;
	}

	public String getAssociatedFieldName() {
		return name;
	}
	
	@Override
	void toXml(IXmlElement node) {
		// Writing no child nodes is what lets itemsFromXml read this Item back as a single field.
		XmlUtil.writeAttrNotNull(node, "name", name);
	}

	@Override
	void fromXml(IXmlElement node) {
		name = XmlUtil.readAttrWhenExist(node, "name");
	}
	
}
