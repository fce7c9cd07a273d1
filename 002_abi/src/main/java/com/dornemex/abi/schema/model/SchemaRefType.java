/*
 * Maps reference kinds to int codes. getSchemaRefType returns the constant with a given code or
 * null (1 gives Code, 7 gives null), and toPersistance renders the code as text.
 */
package com.dornemex.abi.schema.model;

public enum SchemaRefType {

    Map(0),
    Code(1);
    private final int type;

    private SchemaRefType(int type){
        this.type=type;
    }


    public static SchemaRefType getSchemaRefType(int refType){
        for(SchemaRefType elem:SchemaRefType.values()){
            if(elem.type == refType)
                return elem;
        }
        return null;
    }


    public String toPersistance(){
        return String.valueOf(type);
    }
}
