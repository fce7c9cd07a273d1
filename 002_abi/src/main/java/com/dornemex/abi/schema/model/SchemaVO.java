/*
 * Joins a schema's attributes, as SchemaAttrVO, with its content as a ModelBook. Both references
 * start null and are stored exactly as given.
 */
package com.dornemex.abi.schema.model;

import com.dornemex.abi.core.model.analysis.ModelBook;

public class SchemaVO
{
	private SchemaAttrVO schemaAttr;
	private ModelBook schemaContent;
	
	public SchemaAttrVO getSchemaAttr()
	{
		return schemaAttr;
	}
	public void setSchemaAttr(SchemaAttrVO schemaAttr)
	{
		this.schemaAttr = schemaAttr;
	}
	public ModelBook getSchemaContent()
	{
		return schemaContent;
	}
	public void setSchemaContent(ModelBook schemaContent)
	{
		this.schemaContent = schemaContent;
	}
	
	

}
