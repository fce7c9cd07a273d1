/*
 * Holds the data for importing a published subject: its schema property, the relative file names
 * of its schema content and box, and the lists of published snapshot file properties and paths.
 * Schema content is not kept in memory. getSchemaContent reads it from the upload temp area on
 * each call, using the name given to setSchemaContentFileName, so that setter must run first.
 */
package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishQsFileProperty;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishSchemaProperty;

import java.io.IOException;
import java.util.List;

/**
 * 概述：主题发布导入实体
 * 功能：主题发布导入实体
 */
public class SubjectPublishImportModel extends AbstractPublishImportModel {
	// 主题属性信息
	private ExportPublishSchemaProperty publishSchemaProperty;
	// 存放主题相对文件地址
	private String schemaContentFileName;
	// 存放BOX相对文件地址
	private String boxFile;
	// 发布主题快照文件property
	private List<ExportPublishQsFileProperty> publishQsFileProperties;
	// 发布快照文件路径
	private List<String> publishQsFiles;

	// 根据表的文件名获得表内容
	public byte[] getSchemaContent() throws IOException {
		// Reads under TempFileType.UPLOAD, so the stored name must be relative to the uploaded
		// files, and read failures surface as IOException. There is no getter for the name itself,
		// so this read is the only place it is used.
		return FileFactory.getFileContent(TempFileType.UPLOAD,
				schemaContentFileName);
	}

	/**
	 * Only the relative file name is stored; unlike the schema content, no method here reads the
	 * box file's bytes.
	 */
	public String getBoxFile() {
		return boxFile;
	}

	public void setBoxFile(String boxFile) {
		this.boxFile = boxFile;
	}

	public ExportPublishSchemaProperty getPublishSchemaProperty() {
		return publishSchemaProperty;
	}

	public void setPublishSchemaProperty(
			ExportPublishSchemaProperty publishSchemaProperty) {
		this.publishSchemaProperty = publishSchemaProperty;
	}

	public void setSchemaContentFileName(String schemaContentFileName) {
		this.schemaContentFileName = schemaContentFileName;
	}

	public List<ExportPublishQsFileProperty> getPublishQsFileProperties() {
		return publishQsFileProperties;
	}

	public void setPublishQsFileProperties(
			List<ExportPublishQsFileProperty> publishQsFileProperties) {
		this.publishQsFileProperties = publishQsFileProperties;
	}

	public List<String> getPublishQsFiles() {
		return publishQsFiles;
	}

	public void setPublishQsFiles(List<String> publishQsFiles) {
		this.publishQsFiles = publishQsFiles;
	}

}
