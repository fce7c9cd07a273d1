/*
 * Carries one data source's id, database type and database version, and converts the type and
 * version to and from a dbInfo XML node.
 */
package com.dornemex.abi.imexport.model.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * abi模型的数据库信息，包括数据库类型和数据库版本
 */
public class DBInfo {
	/**DataSource的sourceId**/
	private String sourceId;
	/**数据库类型**/
	private String dbType;
	/**数据库版本**/
	private String dbVersion;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public IXmlElement toXml() {
		// sourceId is not written here; type and version each go in as a CDATA child element.
		IXmlElement node = XmlUtil.createNode("dbInfo");
		IXmlElement dbTypeElement = XmlUtil.createNode("dbType");
		dbTypeElement.addCData(dbType);
		node.addChild(dbTypeElement);

		IXmlElement dbVersionElement = XmlUtil.createNode("dbVersion");
		dbVersionElement.addCData(dbVersion);
		node.addChild(dbVersionElement);
		
		return node;
	}

	/**
	 * Expects the element that contains dbInfo, not the dbInfo node itself, and needs both dbType
	 * and dbVersion children because each getChild result is dereferenced directly.
	 */
	public void fromXml(IXmlElement xml) throws ModelParseException {
		IXmlElement node = xml.getChild("dbInfo");
		dbType = node.getChild("dbType").getText();
		dbVersion = node.getChild("dbVersion").getText();
	}
}
