/*
 * Pairs a schema's id, name, integer type and shared flag with its content held as a ModelBook
 * object rather than bytes. Each field is set and read through its own accessor. Nothing validates
 * the type or requires the content to be present.
 */
package com.dornemex.abi.schema.model;

import com.dornemex.abi.core.model.analysis.ModelBook;

public class SchemaContentVO
{
	private String fId ;
	private String schemaName ;
	/**
	 * Plain int, so an unset type reads 0.
	 */
	private int schemaType ;
	private boolean sharedScheme;
	private ModelBook schemaContent ;

	public String getSchemaName()
	{
		return schemaName;
	}

	public void setSchemaName(String schemaName)
	{
		this.schemaName = schemaName;
	}

	public String getfId()
	{
		return fId;
	}

	public void setfId(String fId)
	{
		this.fId = fId;
	}

	public int getSchemaType()
	{
		return schemaType;
	}

	public void setSchemaType(int schemaType)
	{
		this.schemaType = schemaType;
	}

	public ModelBook getSchemaContent()
	{
		return schemaContent;
	}

	public void setSchemaContent(ModelBook schemaContent)
	{
		this.schemaContent = schemaContent;
	}

	public boolean isSharedScheme()
	{
		return sharedScheme;
	}

	public void setSharedScheme(boolean sharedScheme)
	{
		this.sharedScheme = sharedScheme;
	}
}
