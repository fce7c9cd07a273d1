/*
 * Serializes a dashboard picture reference to and from XML. toXml builds a "Data" root that
 * carries the version attribute and one "dsbPicture" child. That child's attributes hold the
 * category and image names plus the inherited refType, uid and nameSpace. fromXml expects that
 * same "Data" element, not the child, and reads the five attributes back from the child.
 */
package com.dornemex.abi.manage.imexport.model.po.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

public class DsbPictureProperty extends AbstractExportRefProperty {

	private String VERSION = "20190524";

	private String categoryName;

	private String imageName;

	/**
	 * @return 属性 categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * 设置 属性 categoryName 为参数
	 * 
	 * @param categoryName
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return 属性 imageName
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * 设置 属性 imageName 为参数
	 * 
	 * @param imageName
	 */
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	@Override
	public IXmlElement toXml() {

		// Null fields are skipped, so a property with only imageName set yields a child with just
		// that one attribute.
		IXmlElement element = XmlUtil.createNode("Data");
		element.setAttribute("version", VERSION);
		IXmlElement tag = XmlUtil.createNode("dsbPicture");
		if (categoryName != null) {
			tag.setAttribute("categoryName", categoryName);
		}

		if (imageName != null) {
			tag.setAttribute("imageName", imageName);
		}

		if (refType != null) {
			tag.setAttribute("refType", refType);
		}

		if (uid != null) {
			tag.setAttribute("uid", uid);
		}

		if (nameSpace != null) {
			tag.setAttribute("nameSpace", nameSpace);
		}

		element.addChild(tag);
		return element;
	}

	@Override
	public void fromXml(IXmlElement element) throws ModelParseException {

		// The version attribute on the root is not read back here.
		IXmlElement tag = element.getChild("dsbPicture");
		categoryName = tag.getAttribute("categoryName");
		imageName = tag.getAttribute("imageName");
		refType = tag.getAttribute("refType");
		uid = tag.getAttribute("uid");
		nameSpace = tag.getAttribute("nameSpace");
	}

}
