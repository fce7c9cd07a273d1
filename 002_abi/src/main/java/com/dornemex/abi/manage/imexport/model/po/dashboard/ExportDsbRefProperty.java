/*
 * Carries a dashboard's list of reference maps through XML. toXml stores the whole list as one
 * JSON string in the "referenceList" attribute of a "dashboard" child under a versioned "Data"
 * root, and fromXml decodes that attribute back.
 */
package com.dornemex.abi.manage.imexport.model.po.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class ExportDsbRefProperty {

	private String VERSION = "20190322";

	private List<Map<String, String>> referenceList;

	public List<Map<String, String>> getReference() {
		return referenceList;
	}

	public void setReference(List<Map<String, String>> referenceList) {
		this.referenceList = referenceList;
	}

	public IXmlElement toXml() {
		IXmlElement element = XmlUtil.createNode("Data");
		element.setAttribute("version", VERSION);
		IXmlElement tag = XmlUtil.createNode("dashboard");

		if (null != referenceList) {
			// A null list leaves the attribute out, while an empty list is still written as its
			// JSON encoding.
			tag.setAttribute("referenceList", JsonUtil.encodeToString(referenceList));
		}

		element.addChild(tag);
		return element;
	}

	public void fromXml(IXmlElement element) throws ModelParseException {
		IXmlElement tag = element.getChild("dashboard");
		// Decoding against the raw List.class leaves the Map<String, String> element type
		// unchecked at compile time.
		this.referenceList = JsonUtil
				.decodeFromString(tag.getAttribute("referenceList"), List.class);
	}

}
