/*
 * Describes the bill filter file stored in the zip. toXml writes a SourceInfo element holding the
 * control key and the filter file name, and fromXml reads both back. exportPublishFile copies the
 * filter file into the zip, and endCleanPublishFiles deletes it afterwards.
 */
package com.dornemex.abi.imexport.model.embeddeddata;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.util.ImExportUtil;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 存储ZIP空间下记录的单据信息文件对应的信息
 * 
 */
public class EmbeddedBillInfoObject {

	/** 单据过滤数据 */
	private String filterContent;

	/** 控制标志key */
	private String ctrlKey;

	private byte[] filterInfo;

	public byte[] getFilterInfo() {
		return filterInfo;
	}

	public void setFilterInfo(byte[] filterInfo) {
		this.filterInfo = filterInfo;
	}

	public String getFilterContent() {
		return filterContent;
	}

	public void setFilterContent(String filterContent) {
		this.filterContent = filterContent;
	}

	public String getCtrlKey() {
		return ctrlKey;
	}

	public void setCtrlKey(String ctrlKey) {
		this.ctrlKey = ctrlKey;
	}

	public IXmlElement toXml() {
		// 转为xml
		IXmlElement billInfoElement = XmlUtil.createNode("SourceInfo");

		// 控制key
		IXmlElement ctrlKeyElement = XmlUtil.createNode("CtrlKey");
		ctrlKeyElement.setAttribute("value", getCtrlKey());
		billInfoElement.addChild(ctrlKeyElement);

		// 过滤数据
		IXmlElement filterElement = XmlUtil.createNode("Filter");
		filterElement.setAttribute("file", getFilterContent());
		billInfoElement.addChild(filterElement);

		return billInfoElement;
	}

	/**
	 * The entry path joins prefix, file name and extension with no separator added. For example,
	 * "bill/" + "f1" + ".flt" gives "bill/f1.flt", so billFilterFilePath must end with its own
	 * separator.
	 */
	public void exportPublishFile(ZipOutputStream zos, String billFilterFilePath, String extension) throws IOException {
		// 过滤文件
		String finalFilePath = billFilterFilePath + this.filterContent + extension ;
		ImExportUtil.exportFile(zos, filterContent, finalFilePath);
	}

	/**
	 * A missing CtrlKey or Filter child leaves the current value untouched.
	 */
	public void fromXml(IXmlElement sourceInfoElement) {
		// 控制key
		IXmlElement ctrlKeyElement = sourceInfoElement.getChild("CtrlKey");
		if (ctrlKeyElement != null) {
			ctrlKey = ctrlKeyElement.getAttribute("value");
		}

		IXmlElement filterElement = sourceInfoElement.getChild("Filter");
		if (filterElement != null) {
			filterContent = filterElement.getAttribute("file");
		}
	}

	public void endCleanPublishFiles() {
		ImExportUtil.deleteExportFile(filterContent);
	}

}
