/*
 * Holds one schema's record (a SchemaBO) and the name of the temporary file with its content.
 * toXml turns the record into a Schema element, and fromXml rebuilds it and sets the content file
 * name from the id. exportFile copies that file into the zip under schema/, and endCleanFiles
 * deletes it.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaTypeEnum;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class SchemaInfo {
	private SchemaBO schemaBO;
	/**
	 * schema内容所在的临时文件
	 */
	private String schemaContentFile;

	public String getSchemaContentFile() {
		return schemaContentFile;
	}

	public void setSchemaContentFile(String schemaContentFile) {
		this.schemaContentFile = schemaContentFile;
	}

	public SchemaBO getSchemaBO() {
		return schemaBO;
	}

	public void setSchemaBO(SchemaBO schemaBO) {
		this.schemaBO = schemaBO;
	}

	public IXmlElement toXml(){
		IXmlElement schemaElement = XmlUtil.createNode("Schema");
		schemaElement.setAttribute("id", schemaBO.getfId());
		// The numeric source is turned into a SchemaTypeEnum name and the schema type into a
		// SchemaNamespaceEnum name; fromXml maps both back to codes.
		schemaElement.setAttribute("type", SchemaTypeEnum.getSchemaTypeEnum(schemaBO.getSource()).name());
		schemaElement.setAttribute("default", String.valueOf(schemaBO.IsDefault()));
		schemaElement.setAttribute("name", schemaBO.getSchemaName());
		schemaElement.setAttribute("seq", String.valueOf(schemaBO.getSeq()));
		// A schema type with no namespace constant, anything but 1 or 2, throws
		// UnsupportedOperationException.
		schemaElement.setAttribute("nameSpace", SchemaNamespaceEnum.getSchemaNamespaceEnum(schemaBO.getSchemaType()).name());
		return schemaElement;
	}
	public void exportFile(ZipOutputStream zos) throws IOException{
		// Uses a slash. Example: id abc gives schema/abc.schema.
		String schemaContentFilePath = "schema/" + schemaBO.getfId() + ".schema";
		// Copies the temporary content file into the zip under that path.
		ImExportUtil.exportFile(zos, schemaContentFile, schemaContentFilePath);
	}
	public void fromXml(IXmlElement schemaElement, String type, String version){
		schemaBO = new SchemaBO();
		String id = schemaElement.getAttribute("id");
		schemaBO.setfId(id);
		schemaBO.setSource(SchemaTypeEnum.valueOf(schemaElement.getAttribute("type")).getType());
		// Only the exact text true gives true; anything else, missing included, gives false.
		schemaBO.setIsDefault("true".equals(schemaElement.getAttribute("default")));
		schemaBO.setSchemaName(schemaElement.getAttribute("name"));
		// A missing or non-numeric seq throws NumberFormatException.
		schemaBO.setSeq(Integer.parseInt(schemaElement.getAttribute("seq")));
		schemaBO.setSchemaType(SchemaNamespaceEnum.valueOf(schemaElement.getAttribute("nameSpace")).getType());
		// After import the content file is a bare name derived from the id, not a path.
		schemaContentFile = toContentFileName(id);
	}

	private static String toContentFileName(String id) {
		String fileName = id + ".schema";
		// Rejects any id that would give more than a bare file name. Example: id a/b gives
		// a/b.schema, which contains a slash and throws; id abc gives abc.schema.
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0
				|| !new File(fileName).getName().equals(fileName)) {
			throw new IllegalArgumentException("invalid schema id:" + id);
		}
		return fileName;
	}
	/**
	 * 清理临时文件
	 */
	public void endCleanFiles() {
		// Deletes whatever file schemaContentFile names.
		ImExportUtil.deleteExportFile(this.schemaContentFile);
	}

}
