/*
 * Carries a map group's id, name and namespace to and from XML during export and import. toXml
 * builds a Data root with a version attribute and puts a single mapGroup element under it; fromXml
 * reads that mapGroup element back into the three fields.
 */
package com.dornemex.abi.map.imexport.model;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 
 * <pre>
 * Description: 导出的mapGroup
 * </pre>
 */

public class ExportMapGroupModel {
	
	/**
	 * Written as the version attribute of the Data root; fromXml does not read it back.
	 */
	private String VERSION = "20200427";

	private String id;
	private String name;
	private String nameSpace;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IXmlElement toXml() {

		IXmlElement xml = XmlUtil.createNode("Data");
		xml.setAttribute("version", VERSION);

		IXmlElement node = XmlUtil.createNode("mapGroup");
		// Id and name are written only as a pair, so if either is null, neither attribute appears.
		if (id != null && name != null) {
			node.setAttribute("id", id);
			node.setAttribute("name", name);
		}
        node.setAttribute("nameSpace", NameSpace.getNameSpace(nameSpace).toString());
		xml.addChild(node);

		return xml;
	}

	public void fromXml(IXmlElement xml) {

		IXmlElement node = xml.getChild("mapGroup");

		id = node.getAttribute("id");
		name = node.getAttribute("name");
		nameSpace = NameSpace.valueOf(node.getAttribute("nameSpace")).toString();
	}

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }
}
