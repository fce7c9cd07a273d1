/*
 * Holds a theme group's id and name and converts them to and from a ThemeGroup element. toXml
 * leaves out null fields. parseFromZipFile builds a model from the stream's root element without
 * checking its name.
 */
package com.dornemex.abi.manage.imexport.model.po;

import java.io.IOException;
import java.io.InputStream;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 导出包中主题组的属性文件（qing-theme-group.xml）：组目录的uuid与组名称
 */
public class ExportThemeGroupModel {

	private static final String ELEMENT_NAME = "ThemeGroup";

	private String id;

	private String name;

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
		IXmlElement node = XmlUtil.createNode(ELEMENT_NAME);
		if (id != null) {
			node.setAttribute("id", id);
		}
		if (name != null) {
			node.setAttribute("name", name);
		}
		return node;
	}

	public static ExportThemeGroupModel parseFromZipFile(InputStream in) throws XmlParsingException, IOException {
		// Unlike the theme reader, this does not check the root element's name, so any root with
		// id and name attributes is accepted.
		IXmlElement node = XmlUtil.loadRootElement(in);
		ExportThemeGroupModel model = new ExportThemeGroupModel();
		model.setId(node.getAttribute("id"));
		model.setName(node.getAttribute("name"));
		return model;
	}
}
