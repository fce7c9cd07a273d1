/*
 * Extends the base QsInfo with a map from entity name to qs file name. After the base class writes
 * its own part, this adds one Qs node per entry to the XML and one qs/ entry per file to the zip.
 */
package com.dornemex.abi.imexport.model.subject;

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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 主题中关联的实体的QsInfo
 */
public class SubjectQsInfo extends QsInfo {
	
	/**
	 * Starts empty, so with no entries toXml and exportFile add nothing beyond the base output.
	 */
	private Map<String, String> qs = new HashMap<String, String>();

	public Map<String, String> getQs() {
		return qs;
	}

	public void setQs(Map<String, String> qs) {
		this.qs = qs;
	}
	
	@Override
	public IXmlElement toXml() {
		IXmlElement qsInfoElement = super.toXml();
		for (Map.Entry<String, String> entry : qs.entrySet()) {
			IXmlElement qsElement = XmlUtil.createNode("Qs");
			qsElement.setAttribute("entityName", entry.getKey());
			// The stored value gets .qs appended here, so orders becomes orders.qs.
			qsElement.setAttribute("file", entry.getValue() + ".qs");
			qsInfoElement.addChild(qsElement);
		}
		return qsInfoElement;
	}
	
	/**
	 * Entries are added to the existing map, so a repeated entityName keeps the last file; the
	 * file attribute is stored exactly as read.
	 */
	public void fromXml(IXmlElement qsInfoElement, String type, String version) {
		super.fromXml(qsInfoElement);
		List<IXmlElement> elementList = qsInfoElement.searchChildren("Qs");
		for (IXmlElement qsElement : elementList) {
			qs.put(qsElement.getAttribute("entityName"), qsElement.getAttribute("file"));
		}
	}
	
	@Override
	public void exportFile(ZipOutputStream zos) throws IOException {
		super.exportFile(zos);
		for (Map.Entry<String, String> entry : qs.entrySet()) {
			ABIInputStream is = null;
			try {
				String fileName = entry.getValue();
				// A temporary qs file takes precedence, and the persistent one is opened only when
				// the temporary one is absent.
				IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, fileName);
				if (!qingFileVisitor.exists()) {
					qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, fileName);
				}
				String boxFilePath = "qs/" + fileName + ".qs";
				// Any IOException here, a duplicate entry name included, propagates to the caller;
				// the input stream is still closed in finally.
				zos.putNextEntry(new ZipEntry(boxFilePath));
				is = qingFileVisitor.getInputStream();
				IOUtil.copy(is, zos);
				zos.flush();
			} finally {
				CloseUtil.close(is);
			}
		}
	}
	
}
