/*
 * Holds one data-model box reference, a box file name without extension plus the refUid of the
 * model. It maps this to and from a Model element whose file attribute is the name with .dm added.
 * It also copies the box file into the export zip under the model folder and later removes the
 * exported file through ImExportUtil.
 */
package com.dornemex.abi.imexport.model.publish.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.util.ImExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 仪表板需要导出的数据模型
 */
public class DsbDataModelObject {
	
	/**
	 * 模型盒文件名
	 */
	private String boxFileName;
	
	/**
	 * 转换前的模型id
	 */
	private String refUid;
	
	public String getBoxFileName() {
		return boxFileName;
	}
	
	public void setBoxFileName(String boxFileName) {
		this.boxFileName = boxFileName;
	}
	
	public String getRefUid() {
		return refUid;
	}
	
	public void setRefUid(String refUid) {
		this.refUid = refUid;
	}
	
	public IXmlElement toXml(String themeId) {
		IXmlElement modelElement = XmlUtil.createNode("Model");
        modelElement.setAttribute("file", getDmFileName(boxFileName));
        modelElement.setAttribute("refUid", refUid);
        return modelElement;
	}
	
	public void fromXml(IXmlElement modelElement, String type, String version) throws XmlParsingException, IOException, ModelParseException {
		// The file attribute is kept as written, so after a toXml then fromXml round trip a box
		// name abc comes back as abc.dm.
		boxFileName = modelElement.getAttribute("file");
		refUid = modelElement.getAttribute("refUid");
	}

	/**
	 * 获取带后缀的盒子文件名称
	 */
	private String getDmFileName(String dmFileName) {
		return dmFileName + ".dm";
	}
	
	public void exportBoxFile(ZipOutputStream zos) throws IOException {
		// For box name abc the entry is model, the platform separator, then abc.dm; ImExportUtil
		// receives the bare name and this entry path.
		String boxFilePath = "model" + File.separator + getDmFileName(boxFileName);
		ImExportUtil.exportFile(zos, boxFileName, boxFilePath);
	}
	
	public void endCleanFiles() {
		// 清理模型盒文件
		ImExportUtil.deleteExportFile(boxFileName);
	}
}
