/*
 * Separates user-type from role-type permission entries; getType returns the int code, 0 or 1.
 */
package com.dornemex.abi.schema.model;

public enum  SchemePermissionTypeEnum {

    USER_TYPE(0),
    ROLE_TYPE(1);

    private final int type;

    SchemePermissionTypeEnum(int type){
        this.type=type;
    }
    public int getType(){
        return type;
    }


}
