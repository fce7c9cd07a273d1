/*
 * Holds one piece of a schema's stored content: its own row id, the owning schema's id, an integer
 * index and the raw bytes. The byte array is stored and returned by reference, not copied.
 */
package com.dornemex.abi.schema.model;

public class SchemaContentBO
{
	private String fid ;
	private String schemaId ;
	private int contentIndex ;
	private byte[] content ;
	
	public String getFid()
	{
		return fid;
	}
	public void setFid(String fid)
	{
		this.fid = fid;
	}
	public String getSchemaId()
	{
		return schemaId;
	}
	public void setSchemaId(String schemaId)
	{
		this.schemaId = schemaId;
	}
	public int getContentIndex()
	{
		return contentIndex;
	}
	public void setContentIndex(int contentIndex)
	{
		this.contentIndex = contentIndex;
	}
	public byte[] getContent()
	{
		return content;
	}
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
}
