/*
 * Describes one picture in an exported package and converts it to and from a Picture XML element,
 * one attribute per field. It also writes the picture's stored file into a zip under
 * resource/picture, named from its id and the extension of its image name.
 */
package com.dornemex.abi.imagelibrary.imexport.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 包下面所属图形信息对象
 */
public class Picture {
	/*图形分类id*/
	private String categoryId;

	/*图形分类名称*/
	private String categoryName;

	/*图形名称*/
	private String imageName;

	/*图形的fid*/
	private String id;

	/*所属的命名空间, 0-系统级, 1-用户级*/
	private String nameSpace;

	/*所属图形分类下的顺序号*/
	private String orderId;

	/*缩略图文件名*/
	private String thumbnailFileName;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	public void setThumbnailFileName(String thumbnailFileName) {
		this.thumbnailFileName = thumbnailFileName;
	}

	/**
	 * 以xml对象形式toXml
	 */
	public IXmlElement toXml() {
		IXmlElement xml = XmlUtil.createNode("Picture");
		// Only order, category name, image name, id and namespace are written; categoryId and
		// thumbnailFileName stay out of the XML.
		xml.setAttribute("categoryOrder", orderId);
		xml.setAttribute("categoryName", categoryName);
		xml.setAttribute("imageName", imageName);
		xml.setAttribute("id", id);
		xml.setAttribute("nameSpace", nameSpace);
		return xml;
	}

	/**
	 * 从xml对象初始化fromXml
	 */
	public void fromXml(IXmlElement xml, String type, String version) {
		orderId = xml.getAttribute("categoryOrder");
		categoryName = xml.getAttribute("categoryName");
		imageName = xml.getAttribute("imageName");
		nameSpace = xml.getAttribute("nameSpace");
		id = xml.getAttribute("id");
	}

	/**
	 * 生成图形文件在zip包中的路径
	 */
	private String getZipEntryPath() {
		// Built with '/', so the entry path is the same on every exporting machine.
		String pathPrefix = "resource/picture";
		return pathPrefix + "/" + getFileName();
	}

	public void exportFile(ZipOutputStream zos) throws IOException {
		// A blank id skips the picture, so nothing is written to the zip for it.
		if (StringUtils.isNotBlank(id)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.IMAGE_LIBRARY, id, getZipEntryPath());
		}
	}

	/**
	 * Precondition: imageName is non-null and contains a dot; otherwise lastIndexOf gives -1 and
	 * substring throws. The last dot wins, so id "abc" with imageName "a.b.png" gives "abc.png",
	 * and the zip entry becomes "resource/picture/abc.png".
	 */
	public String getFileName(){
		return id + imageName.substring(imageName.lastIndexOf('.'));
	}
}
