/*
 * Serializes a theme entry as a "Theme" child under a versioned "Data" root, holding id, name, a
 * default flag and the reference list encoded as JSON; fromXml reads the same four attributes back
 * from that child.
 */
package com.dornemex.abi.manage.imexport.model.po.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class ExportSchemaProperty {
	private String VERSION = "20180413";

	private String id;

	private String name;

	private String isDefault;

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
	 * @return 属性 id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置 属性 id 为参数
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return 属性 name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置 属性 name 为参数
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return 属性 isDefault
	 */
	public String getIsDefault() {
		return isDefault;
	}

	/**
	 * 设置 属性 isDefault 为参数
	 * 
	 * @param isDefault
	 */
	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	public IXmlElement toXml() {
		IXmlElement element = XmlUtil.createNode("Data");
		element.setAttribute("version", VERSION);
		IXmlElement tag = XmlUtil.createNode("Theme");
		// id and name are written together or not at all: if either is null both are left out, so
		// a theme with an id but no name loses its id on export.
		if (id != null && name != null) {
			tag.setAttribute("id", id);
			tag.setAttribute("name", name);
		}

		if (isDefault != null) {
			// The isDefault field is stored under the attribute name "default", which is also the
			// name fromXml reads.
			tag.setAttribute("default", isDefault);
		}

		if (null != referenceList) {
			tag.setAttribute("referenceList", JsonUtil.encodeToString(referenceList));
		}

		element.addChild(tag);
		return element;
	}

	public void fromXml(IXmlElement element) {
		IXmlElement tag = element.getChild("Theme");
		this.id = tag.getAttribute("id");
		this.name = tag.getAttribute("name");
		this.isDefault = tag.getAttribute("default");
		// Decoded against the raw List.class, so the map element types are not checked at compile
		// time.
		this.referenceList = JsonUtil.decodeFromString(tag.getAttribute("referenceList"), List.class);
	}
}
