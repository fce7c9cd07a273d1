/*
 * Serializes a dashboard schema reference as a "Data" root with a version attribute and one
 * "schema" child holding fullPath, refType, uid, refToId and a reference list. fromXml reads the
 * same child back. The reference list travels in two forms: setReference takes an already encoded
 * string that toXml writes verbatim, while fromXml decodes the attribute into the list that
 * getReference returns.
 */
package com.dornemex.abi.manage.imexport.model.po.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class ExportDsbSchemaProperty extends AbstractExportRefProperty {

	private String VERSION = "20190322";

	private String fullPath;

	private String refToId;

	/**
	 * Filled only by fromXml; no setter assigns it.
	 */
	private List<Map<String, String>> referenceList;

	/**
	 * Written as given by toXml, and never parsed or read back by fromXml.
	 */
	private String refMapList;

	/**
	 * @return 属性 referenceList
	 */
	public List<Map<String, String>> getReference() {
		return referenceList;
	}

	/**
	 * 设置 属性 refMapList 为参数
	 * 
	 * @param refMapList
	 */
	public void setReference(String refMapList) {
		this.refMapList = refMapList;
	}

	public String getRefToId() {
		return refToId;
	}

	public void setRefToId(String refToId) {
		this.refToId = refToId;
	}

	/**
	 * @return 属性 fullPath
	 */
	public String getFullPath() {
		return fullPath;
	}

	/**
	 * 设置 属性 fullPath 为参数
	 * 
	 * @param fullPath
	 */
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public IXmlElement toXml() {
		IXmlElement element = XmlUtil.createNode("Data");
		element.setAttribute("version", VERSION);
		IXmlElement tag = XmlUtil.createNode("schema");
		if (fullPath != null) {
			tag.setAttribute("fullPath", fullPath);
		}

		if (refType != null) {
			tag.setAttribute("refType", refType);
		}

		if (uid != null) {
			tag.setAttribute("uid", uid);
		}

		if (null != refToId) {
			tag.setAttribute("refToId", refToId);
		}

		if (refMapList != null) {
			tag.setAttribute("referenceList", refMapList);
		}

		element.addChild(tag);
		return element;
	}

	@Override
	public void fromXml(IXmlElement element) throws ModelParseException {
		IXmlElement tag = element.getChild("schema");
		fullPath = tag.getAttribute("fullPath");
		refType = tag.getAttribute("refType");
		uid = tag.getAttribute("uid");
		refToId = tag.getAttribute("refToId");
		// Decoded against the raw List.class, so the map element types are not checked at compile
		// time.
		referenceList = JsonUtil.decodeFromString(tag.getAttribute("referenceList"), List.class);

	}

}
