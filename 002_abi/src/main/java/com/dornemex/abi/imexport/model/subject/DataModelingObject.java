/*
 * Holds a subject's modeling branch: the name of the model (box) file, a set of ds file names and
 * per-source database info. toXml writes a DataModeling node that names the model file after the
 * theme id and lists each ds file and each DBInfo as attributes. exportFile copies the model file
 * into the zip under model/ and each existing ds file under ds/. fromXml reads the same structure
 * back, and endCleanFiles deletes the box file once the export is done.
 */
package com.dornemex.abi.imexport.model.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * 主题的建模分支, 即模型文件, ds文件以及数据库信息的导入导出
 */

public class DataModelingObject {
	private String boxFileName;//盒子文件的名字
	/**
	 * Because this is a set, a ds file name listed twice is stored and exported once; iteration
	 * order, and so the order of Ds nodes and zip entries, is not fixed.
	 */
	private Set<String> dsFileNames;
	private List<DBInfo> dbInfos;

	public String getBoxFileName() {
		return boxFileName;
	}

	public void setBoxFileName(String boxFileName) {
		this.boxFileName = boxFileName;
	}

	public Set<String> getDsFileNames() {
		return dsFileNames;
	}

	public void setDsFileNames(Set<String> dsFileNames) {
		this.dsFileNames = dsFileNames;
	}
	
	public List<DBInfo> getDbInfos() {
		return dbInfos;
	}

	public void setDbInfos(List<DBInfo> dbInfos) {
		this.dbInfos = dbInfos;
	}

	public IXmlElement toXml(String themeId) {
		IXmlElement dataModelingElement = XmlUtil.createNode("DataModeling");
		
		IXmlElement modelElement = XmlUtil.createNode("Model");
		modelElement.setAttribute("file", getDmFileName(themeId));
		dataModelingElement.addChild(modelElement);
		
		// Only null skips the DsFiles node; an empty set still writes an empty DsFiles element.
		if(dsFileNames != null) {
			IXmlElement dsFilesElement = XmlUtil.createNode("DsFiles");
			for(String fileName: dsFileNames) {
				IXmlElement dsElement = XmlUtil.createNode("Ds");
				dsElement.setAttribute("file", fileName);
				dsFilesElement.addChild(dsElement);
			}
			dataModelingElement.addChild(dsFilesElement);
		}
		
		if (dbInfos != null && !dbInfos.isEmpty()) {
			IXmlElement dbInfosElement = XmlUtil.createNode("DbInfos");
			// Each DbInfo is written as attributes here, sourceId included, instead of through
			// DBInfo.toXml.
			for (DBInfo dbInfo : dbInfos) {
				IXmlElement dbInfoElement = XmlUtil.createNode("DbInfo");
				dbInfoElement.setAttribute("sourceId", dbInfo.getSourceId());
				dbInfoElement.setAttribute("dbType", dbInfo.getDbType());
				dbInfoElement.setAttribute("dbVersion", dbInfo.getDbVersion());
				dbInfosElement.addChild(dbInfoElement);
			}
			dataModelingElement.addChild(dbInfosElement);
		}
		
		return dataModelingElement;
	}
	
	/**
	 * The box file is written before the ds files, both into the same zip stream, and this method
	 * does not close that stream.
	 */
	public void exportFile(String themeId, ZipOutputStream zos) throws IOException {
		exportBoxFile(themeId, zos);
		exportDSFile(zos);
	}
	
	/**
	 * The model file's zip entry name and the Model node's file attribute both come from here, so
	 * they always match; for example, theme id t1 gives t1.dm.
	 */
	private String getDmFileName(String themeId) {
		return themeId + ".dm";
	}
	
	private void exportBoxFile(String themeId, ZipOutputStream zos) throws IOException {
		// The entry path always uses a slash, e.g. model/t1.dm.
		String boxFilePath = "model" + "/" + getDmFileName(themeId);
		ImExportUtil.exportFile(zos, this.boxFileName, boxFilePath);
	}
	
	private void exportDSFile(ZipOutputStream zos) throws IOException {
		if(dsFileNames != null) {
			for(String fileName: dsFileNames) {
				InputStream is = null;
				try {
					// Drops the extension to get the stored name, so sales.ds becomes sales; a
					// name with no dot makes lastIndexOf return -1, and substring then throws.
					String dsFileName=fileName.substring(0,fileName.lastIndexOf("."));
					IFileVisitor file=FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, dsFileName);
					// A ds file that no longer exists is skipped without notice, so the XML can
					// list a name that has no matching zip entry.
					if(file.exists()) {
						try{
							zos.putNextEntry(new ZipEntry("ds" + "/" + fileName));
							is = file.getInputStream();
							IOUtil.copy(is, zos);
							zos.flush();
						}catch(ZipException e){
							LogUtil.error("多个主题的建模引入同一份上传型的文件",e);
						}
					}
				} finally {
					CloseUtil.close(is);
				}
			}
		}
	}
	
	/**
	 * Model must be present, since its attribute is read without a null check; DsFiles and DbInfos
	 * are optional and leave their fields unchanged when absent.
	 */
	public void fromXml(IXmlElement dataModelingElement, String type, String version) throws XmlParsingException, IOException, ModelParseException {
		IXmlElement modelElement = dataModelingElement.getChild("Model");
		this.boxFileName = modelElement.getAttribute("file");
		
		IXmlElement dsFilesElement = dataModelingElement.getChild("DsFiles");
		if(dsFilesElement != null) {
			List<IXmlElement> dsElements = dsFilesElement.searchChildren("Ds");
			if(dsElements != null) {
				this.dsFileNames = new HashSet<String>(16);
				for(IXmlElement dsElement: dsElements) {
					this.dsFileNames.add(dsElement.getAttribute("file"));
				}
			}
		}
		
		IXmlElement dbInfosElement = dataModelingElement.getChild("DbInfos");
		if (dbInfosElement != null) {
			List<IXmlElement> dbInfoElements = dbInfosElement.searchChildren("DbInfo");
			if (dbInfoElements != null) {
				this.dbInfos = new ArrayList<DBInfo>(dbInfoElements.size());
				for (IXmlElement dbInfoElement : dbInfoElements) {
					DBInfo dbInfo = new DBInfo();
					dbInfo.setSourceId(dbInfoElement.getAttribute("sourceId"));
					dbInfo.setDbVersion(dbInfoElement.getAttribute("dbVersion"));
					dbInfo.setDbType(dbInfoElement.getAttribute("dbType"));
					this.dbInfos.add(dbInfo);
				}
			}
		}
	}

	/**
	 * 删除临时文件
	 */
	public void endCleanFiles() {
		ImExportUtil.deleteExportFile(this.boxFileName);
	}
}
