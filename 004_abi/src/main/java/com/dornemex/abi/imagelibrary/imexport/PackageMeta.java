/*
 * Holds the pictures of an image-library package and moves them between XML and a zip stream.
 * fromXml fills the shared picture list, toXml writes that list back under a Meta element, and
 * exportResourcesFile has each picture write its file into the zip.
 */
package com.dornemex.abi.imagelibrary.imexport;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class PackageMeta {
	/*当前版本*/
	public static final String VERSION = "20210101";
	/*当前组件*/
	private static final String TYPE = "pic";

	/*包下面图形分类和图形信息*/
	private List<Picture> pictures = new ArrayList<>(10);

	public PackageMeta() {}

	public List<Picture> getPictures() {
		return pictures;
	}

	/**
	 * 从XML格式导入Meta数据
	 */
	public void fromXml(IXmlElement element) {
		// Without a Pictures child nothing is added. Found entries are appended to the list, so a
		// second call adds duplicates rather than replacing what is there.
		IXmlElement picturesElm = element.getChild("Pictures");
		if (null != picturesElm) {
			List<IXmlElement> pictureListElm = picturesElm.getChildren();
			for (IXmlElement pictureElm : pictureListElm) {
				Picture picture = new Picture();
				picture.fromXml(pictureElm, TYPE, VERSION);
				pictures.add(picture);
			}
		}
	}

	/**
	 * 把meta数据输出为XML格式对象
	 */
	public IXmlElement toXml() {
		IXmlElement metaElement = XmlUtil.createNode("Meta");

		metaElement.setAttribute("type", TYPE);
		metaElement.setAttribute("version", VERSION);

		// An empty list yields a Meta element with only type and version and no Pictures child.
		if (pictures != null && !pictures.isEmpty()) {
			IXmlElement picturesElm = XmlUtil.createNode("Pictures");
			for (Picture picture : pictures) {
				picturesElm.addChild(picture.toXml());
			}
			metaElement.addChild(picturesElm);
		}

		return metaElement;
	}

	/**
	 * 导出图形文件，写入到zip流中
	 */
	public void exportResourcesFile(ZipOutputStream zos) throws IOException {
		for (Picture picture : pictures) {
			picture.exportFile(zos);
		}
	}

	public void setPictures(List<Picture> pictures) {
		this.pictures = pictures;
	}
}
