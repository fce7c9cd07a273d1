/*
 * Extends the base Qs info with one Qs file. toXml adds a Qs element naming the file, and fromXml
 * reads that name back. exportFile writes the base entries, then streams the file into the zip
 * under the qs folder. toXml and exportFile both append ".qs" to qsFileName.
 */
package com.dornemex.abi.imexport.model.embeddeddata;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.imexport.model.QsInfo;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EmbeddedDataQsInfo extends QsInfo {

	private String qsFileName;

	public String getQsFileName() {
		return qsFileName;
	}

	public void setQsFileName(String qsFileName) {
		this.qsFileName = qsFileName;
	}

	@Override
	public IXmlElement toXml() {
		IXmlElement qsInfoElement = super.toXml();
		IXmlElement qsElement = XmlUtil.createNode("Qs");
		qsElement.setAttribute("file", qsFileName + ".qs");
		qsInfoElement.addChild(qsElement);
		return qsInfoElement;
	}
	
	@Override
	public void exportFile(ZipOutputStream zos) throws IOException {
		super.exportFile(zos);

		ABIInputStream is = null;
		try {
			// 优先取临时文件，不存在时取已发布的文件
			IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, qsFileName);
			if (!qingFileVisitor.exists()) {
				qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
			}
			// A name of "q1" becomes qs/q1.qs.
			String boxFilePath = "qs" + File.separator + qsFileName + ".qs";
			// putNextEntry closes any entry still open, so entries written by the base class end
			// before this one begins.
			zos.putNextEntry(new ZipEntry(boxFilePath));
			is = qingFileVisitor.getInputStream();
			IOUtil.copy(is, zos);
			zos.flush();
		} finally {
			// The input is closed in finally even when copying fails, while zos stays open for
			// later entries.
			CloseUtil.close(new Closeable[]{is});
		}
	}

	public void fromXml(IXmlElement qsInfoElement, String type, String version) {
		super.fromXml(qsInfoElement);
		IXmlElement qsElement = qsInfoElement.getChild("Qs");
		// The Qs child must exist, because its file attribute is read without a null check.
		qsFileName = qsElement.getAttribute("file");
	}

	@Override
	public void endCleanFiles() {
		super.endCleanFiles();
	}
}
