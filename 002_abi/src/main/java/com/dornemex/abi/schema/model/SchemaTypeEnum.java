/*
 * Names two schema shapes with codes 0 and 1. getSchemaTypeEnum finds a code by linear scan and
 * returns null for any other value, such as 2.
 */
package com.dornemex.abi.schema.model;

public enum SchemaTypeEnum
{	
	// 长方案枚举
	longer(0),
	// 方方案枚举
	square(1);
	
	private int type;
	
	private SchemaTypeEnum(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
	
	
	public static SchemaTypeEnum getSchemaTypeEnum(int type)
	{
		for (SchemaTypeEnum schemaTypeEnum : values()) {
			if (schemaTypeEnum.getType() == type) {
				return schemaTypeEnum;
			}
		}
		return null;
	}
	

	
}
