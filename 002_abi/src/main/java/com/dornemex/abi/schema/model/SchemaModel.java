/*
 * Couples a SchemaBO with the schema's content as one raw byte array. Both are held by reference
 * and may be null.
 */
package com.dornemex.abi.schema.model;

public class SchemaModel
{
	private SchemaBO schemaBO;
	private byte[] schemaContent;
	public SchemaBO getSchemaBO()
	{
		return schemaBO;
	}
	public void setSchemaBO(SchemaBO schemaBO)
	{
		this.schemaBO = schemaBO;
	}
	public byte[] getSchemaContent()
	{
		return schemaContent;
	}
	public void setSchemaContent(byte[] schemaContent)
	{
		this.schemaContent = schemaContent;
	}
	
	
	
}
