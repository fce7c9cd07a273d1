/*
 * Stores the fields of one embedded data set as string entries in the map itself, under fixed key
 * names, so any extra attribute read from XML is kept alongside them. toXml writes each non-blank
 * entry as an attribute of an EmbeddedData element, except the filter content, which goes into a
 * CDATA child. fromXml reverses this.
 */
package com.dornemex.abi.imexport.model.embeddeddata;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmbeddedDataInfo extends HashMap<String, String> {

	private static final long serialVersionUID = 2092753705267052122L;
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_BIZ_TAG = "bizTag";
	private static final String FILTER_CONTENT = "filterContent";

	public String getId() {
		return get(KEY_ID);
	}

	public void setId(String id) {
		put(KEY_ID, id);
	}

	public String getName() {
		return get(KEY_NAME);
	}

	public void setName(String name) {
		put(KEY_NAME, name);
	}

	public String getBizTag() {
		return get(KEY_BIZ_TAG);
	}

	public void setBizTag(String bizTag) {
		put(KEY_BIZ_TAG, bizTag);
	}

	public String getFilterContent() {
		return get(FILTER_CONTENT);
	}

	public void setFilterContent(String filterContent) {
		put(FILTER_CONTENT, filterContent);
	}

	public IXmlElement toXml() {
		IXmlElement embeddedDataElement = XmlUtil.createNode("EmbeddedData");
		for (Map.Entry<String, String> entry : this.entrySet()) {
			// Blank values are dropped, so an empty id or name does not appear as an attribute at
			// all.
			if (StringUtils.isNotBlank(entry.getValue()) && !entry.getKey().equals(FILTER_CONTENT)) {
				embeddedDataElement.setAttribute(entry.getKey(), entry.getValue());
			}
		}
		IXmlElement filterContentElement = XmlUtil.createNode("FilterContent");
		// CDATA keeps the filter text as written, even when it contains markup characters.
		XmlUtil.addCdata(filterContentElement, getFilterContent());
		embeddedDataElement.addChild(filterContentElement);
		return embeddedDataElement;
	}

	public void fromXml(IXmlElement embeddedDataObjElement, String type, String version) {
		List<String> attributeKeys = embeddedDataObjElement.getAttributeKeys();
		for (String attributeKey : attributeKeys) {
			put(attributeKey, embeddedDataObjElement.getAttribute(attributeKey));
		}
		// The FilterContent child must exist, because its text is read without a null check.
		setFilterContent(embeddedDataObjElement.getChild("FilterContent").getText());
	}
}
