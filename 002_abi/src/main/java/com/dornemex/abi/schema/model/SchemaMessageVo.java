/*
 * Message detail that describes a schema sent from one party to another. It adds to
 * AbstractMessageDetailVO the schema id and name, an app id, the sender's id, name and path, an
 * int source and a shared flag. It can be built empty and filled through setters, or built in one
 * call with every field. The getters return exactly what was stored, with no defaults or checks.
 */
package com.dornemex.abi.schema.model;

import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

public class SchemaMessageVo extends AbstractMessageDetailVO
{
	
	private String schemaId;
	private String schemaName;
	private String appId;
	private String fromId;
	private String fromName;
	private String  fromPath;
	// 应用来源枚举
	private int source;
	private boolean sharedScheme;
	
	/**
	 * Leaves every added field at its default: null strings, source 0 and sharedScheme false.
	 */
	public SchemaMessageVo()
	{
		super();
	}
	
	/**
	 * The six String parameters come in a row, so passing them in the wrong order still compiles.
	 * Keep the order schemaId, schemaName, appId, fromId, fromName, fromPath.
	 */
	public SchemaMessageVo(String schemaId, String schemaName, String appId, String fromId, String fromName,
			String fromPath, int source, boolean sharedScheme)
	{
		// Runs the parent's no-argument setup before the fields are assigned.
		super();
		this.schemaId = schemaId;
		this.schemaName = schemaName;
		this.appId = appId;
		this.fromId = fromId;
		this.fromName = fromName;
		this.fromPath = fromPath;
		this.source = source;
		this.sharedScheme = sharedScheme;
	}

	public String getSchemaId()
	{
		return schemaId;
	}
	public void setSchemaId(String schemaId)
	{
		this.schemaId = schemaId;
	}
	public String getSchemaName()
	{
		return schemaName;
	}
	public void setSchemaName(String schemaName)
	{
		this.schemaName = schemaName;
	}
	public String getAppId()
	{
		return appId;
	}
	public void setAppId(String appId)
	{
		this.appId = appId;
	}
	public String getFromId()
	{
		return fromId;
	}
	public void setFromId(String fromId)
	{
		this.fromId = fromId;
	}
	public String getFromName()
	{
		return fromName;
	}
	public void setFromName(String fromName)
	{
		this.fromName = fromName;
	}
	public String getFromPath()
	{
		return fromPath;
	}
	public void setFromPath(String fromPath)
	{
		this.fromPath = fromPath;
	}
	
	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public boolean isSharedScheme() {
		return sharedScheme;
	}

	public void setSharedScheme(boolean sharedScheme) {
		this.sharedScheme = sharedScheme;
	}
}
