/*
 * Serializes a published schema's name, business tag, integer source and reference list as
 * attributes of one "publishSchema" child under a "Data" root, and fromXml reads them back from
 * that child. Unlike the dashboard properties, no version attribute is written. The reference list
 * is stored as a JSON string and decoded on read.
 */
package com.dornemex.abi.manage.imexport.model.po.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class ExportPublishSchemaProperty {

	/**
	 * 发布模型名称
	 */
	private String schemaName;
	/**
	 * 业务标识
	 */
	private String bizTag;
	/**
	 * 数据源
	 */
	private int source;

	private List<Map<String, String>> referenceList;

	/**
	 * @return 属性 referenceList
	 */
	public List<Map<String, String>> getReference() {
		return referenceList;
	}

	/**
	 * 设置 属性 referenceList 为参数
	 * 
	 * @param referenceList
	 */
	public void setReference(List<Map<String, String>> referenceList) {
		this.referenceList = referenceList;
	}

	/**
	 * 获取发布模型名称
	 * 
	 * @return 发布模型名称
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * 设置发布模型名称
	 * 
	 * @param schemaName
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * 获取 业务标识
	 * 
	 * @return 业务标识
	 */
	public String getBizTag() {
		return bizTag;
	}

	/**
	 * 设置业务标识
	 * 
	 * @param bizTag
	 */
	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}

	/**
	 * 获取数据源
	 * 
	 * @return 数据源
	 */
	public int getSource() {
		return source;
	}

	/**
	 * 设置数据源
	 * 
	 * @param source
	 *            数据源
	 */
	public void setSource(int source) {
		this.source = source;
	}

	public IXmlElement toXml() {
		IXmlElement ret = XmlUtil.createNode("Data");
		IXmlElement tag = XmlUtil.createNode("publishSchema");
		if (schemaName != null) {
			tag.setAttribute("schemaName", schemaName);
		}
		if (bizTag != null) {
			tag.setAttribute("bizTag", bizTag);
		}

		// String.valueOf never returns null, so source is written on every call; an unset source
		// is exported as "0".
		if (String.valueOf(source) != null) {
			tag.setAttribute("source", String.valueOf(source));
		}

		if (null != referenceList) {
			tag.setAttribute("referenceList", JsonUtil.encodeToString(referenceList));
		}

		ret.addChild(tag);

		return ret;
	}

	/**
	 * Final, so subclasses cannot change how the child is read.
	 */
	public final void fromXml(IXmlElement element) {
		IXmlElement tag = element.getChild("publishSchema");

		schemaName = tag.getAttribute("schemaName");
		bizTag = tag.getAttribute("bizTag");
		// parseInt throws NumberFormatException when the attribute value is null or not a decimal
		// integer, and by then schemaName and bizTag have already been assigned.
		source = Integer.parseInt(tag.getAttribute("source"));
		referenceList = JsonUtil.decodeFromString(tag.getAttribute("referenceList"),
				List.class);
	}
}
