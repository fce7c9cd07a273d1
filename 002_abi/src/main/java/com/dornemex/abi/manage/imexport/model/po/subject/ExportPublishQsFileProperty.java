/*
 * Serializes a published entity name as a single "carryData" element with an entityName attribute,
 * with no "Data" wrapper or version; fromXml reads the attribute straight from the element it is
 * given.
 */
package com.dornemex.abi.manage.imexport.model.po.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class ExportPublishQsFileProperty {

	/**
	 * 发布模型对应实体名
	 */
	private String entityName;

	/**
	 * 获取发布模型对应实体名
	 * 
	 * @return 发布模型对应实体名
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * 设置逻辑实体名
	 * 
	 * @param entityName
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public final IXmlElement toXml() {

		IXmlElement ret = XmlUtil.createNode("carryData");
		// A null name yields an element with no attributes.
		if (entityName != null) {
			ret.setAttribute("entityName", entityName);
		}
		return ret;
	}

	public final void fromXml(IXmlElement element) {
		entityName = element.getAttribute("entityName");
	}
}
