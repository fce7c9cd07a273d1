/*
 * Wraps a list of SchemaAttrVO behind a getter only; no constructor or setter here fills it.
 */
package com.dornemex.abi.schema.model;

import java.util.List;

public class SchemaAttrVOList
{
	private List<SchemaAttrVO> schemaAttrVOList;

	public List<SchemaAttrVO> getSchemaAttrVOList()
	{
		return schemaAttrVOList;
	}
	
}
