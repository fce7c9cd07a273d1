/*
 * Operation-permission info: PermissionInfo plus a no-operation auth value, an operation type and
 * a name.
 */
package com.dornemex.abi.publish.model;

/**
 * 操作权限信息
 *
 */
public class OperPermissionVO extends PermissionInfo {

    /**
     * 不可允许操作的权限值
     */
    private Integer noOperAuthValue;

    /**
     * 操作类型
     */
    private Integer operPermType;

    private String name;


    /**
     * Both values are boxed Integers, so null means unset, and unboxing an unset value into an int
     * throws NullPointerException.
     */
    public Integer getNoOperAuthValue() {
        return this.noOperAuthValue;
    }

    public void setNoOperAuthValue(Integer noOperAuthValue) {
        this.noOperAuthValue = noOperAuthValue;
    }

    public Integer getOperPermType() {
        return this.operPermType;
    }

    public void setOperPermType(Integer operPermType) {
        this.operPermType = operPermType;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
