/*
 * Describes one exported theme and moves it between a Theme element, the zip property file, and an
 * ExportThemeVO. toXml writes each non-null field as an attribute, with relativeTheme as a JSON
 * array string. parseFromZipFile reverses this, rejects roots other than Theme, and fills in a
 * missing themeType from the entry's file name. toExportTheme hands on only the fields the view
 * needs.
 */
package com.dornemex.abi.manage.imexport.model.po;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.util.JsonUtil;

/**
 * 导出包中主题的属性文件（qing-theme.xml / qing-dsb.xml / qing-programablecard.xml）
 */
public class ExportThemeModel {

	private static final String ELEMENT_NAME = "Theme";

	private String id;

	private String name;

	private String description;

	private String themeType;

	private String nameSpace;

	/**
	 * 仪表板引用的主题Id
	 */
	private List<String> relativeTheme;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThemeType() {
		return themeType;
	}

	public void setThemeType(String themeType) {
		this.themeType = themeType;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public List<String> getRelativeTheme() {
		return relativeTheme;
	}

	public void setRelativeTheme(List<String> relativeTheme) {
		this.relativeTheme = relativeTheme;
	}

	/**
	 * Null fields are left out, so parseFromZipFile reads them back as missing and, for themeType,
	 * uses the file-name fallback.
	 */
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode(ELEMENT_NAME);
		if (id != null) {
			node.setAttribute("id", id);
		}
		if (name != null) {
			node.setAttribute("name", name);
		}
		if (description != null) {
			node.setAttribute("description", description);
		}
		if (themeType != null) {
			node.setAttribute("themeType", themeType);
		}
		if (nameSpace != null) {
			node.setAttribute("nameSpace", nameSpace);
		}
		if (relativeTheme != null) {
			node.setAttribute("relativeTheme", JsonUtil.encodeToString(relativeTheme));
		}
		return node;
	}

	/**
	 * Only the id, name, description and type are copied, while nameSpace and relativeTheme are
	 * dropped.
	 */
	public ExportThemeVO toExportTheme() {
		ExportThemeVO exportTheme = new ExportThemeVO();
		exportTheme.setThemeID(id);
		exportTheme.setThemeName(name);
		exportTheme.setDescription(description);
		exportTheme.setThemeType(themeType);
		return exportTheme;
	}

	/**
	 * 读取主题属性文件。文件未写主题类型时，按属性文件名（路径最后一段）确定类型
	 */
	public static ExportThemeModel parseFromZipFile(InputStream in, String[] zipEntryPath)
			throws XmlParsingException, IOException, ModelParseException {
		IXmlElement node = XmlUtil.loadRootElement(in);
		// A missing root or any other root, including a ThemeGroup file, throws
		// ModelParseException rather than producing an empty model.
		if (node == null || !ELEMENT_NAME.equals(node.getName())) {
			throw new ModelParseException("Not a theme property file.");
		}
		ExportThemeModel model = new ExportThemeModel();
		model.setId(node.getAttribute("id"));
		model.setName(node.getAttribute("name"));
		model.setDescription(node.getAttribute("description"));
		model.setNameSpace(node.getAttribute("nameSpace"));
		String themeType = node.getAttribute("themeType");
		// The fallback applies only when the attribute is absent. It checks the last path segment
		// with endsWith, so "a/qing-dsb.xml" gives "1". A name that matches none of the three
		// leaves themeType null.
		if (themeType == null && zipEntryPath != null && zipEntryPath.length > 0) {
			String fileName = zipEntryPath[zipEntryPath.length - 1];
			if (fileName.endsWith("qing-theme.xml")) {
				themeType = "0";
			} else if (fileName.endsWith("qing-dsb.xml")) {
				themeType = "1";
			} else if (fileName.endsWith("qing-programablecard.xml")) {
				themeType = "2";
			}
		}
		model.setThemeType(themeType);
		String relativeTheme = node.getAttribute("relativeTheme");
		if (relativeTheme != null) {
			// The JSON array is decoded to a list of strings and replaces whatever relativeTheme
			// held before.
			model.setRelativeTheme(JsonUtil.decodeFromStringToList(relativeTheme, String.class));
		}
		return model;
	}
}
