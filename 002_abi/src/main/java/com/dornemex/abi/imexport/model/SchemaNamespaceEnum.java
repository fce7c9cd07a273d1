/*
 * Maps schema namespace codes to constants: user is 1, system is 2. getSchemaNamespaceEnum finds
 * the constant for a code and throws UnsupportedOperationException for any other code.
 */
package com.dornemex.abi.imexport.model;

public enum SchemaNamespaceEnum {
	user(1), system(2);
	private int type;
	
	private SchemaNamespaceEnum(int type){
		this.type=type;
	}
	
	public int getType(){
		return type;
	}
	
	public static SchemaNamespaceEnum getSchemaNamespaceEnum(int type){
		for(SchemaNamespaceEnum schemaTypeEnum : SchemaNamespaceEnum.values()){
			if(schemaTypeEnum.getType() == type){
				return schemaTypeEnum;
			}
		}
		throw new UnsupportedOperationException("not support type:" + type);
	}
}
