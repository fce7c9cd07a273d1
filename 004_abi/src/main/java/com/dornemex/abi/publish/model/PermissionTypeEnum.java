/*
 * Permission kinds with fixed ints 0 to 4; getSchemaTypeEnum maps an int back to its constant by a
 * linear scan over values().
 */
package com.dornemex.abi.publish.model;

public enum PermissionTypeEnum {

    /**
     * 用户权限
     *
     */
    user(0),

    /**
     * 角色权限
     */
    role(1),

    /**
     * 匿名用户
     */
    anonymous(2),

    /**
     * 所有登录用户
     */
    all_login(3),

    /**
     * 权限标签
     */
    perm_label(4);

    private int type;

    private PermissionTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public static PermissionTypeEnum getSchemaTypeEnum(int type) {
        for (PermissionTypeEnum schemaTypeEnum : PermissionTypeEnum.values()) {
            if (schemaTypeEnum.getType() == type) {
                return schemaTypeEnum;
            }
        }

        // Unknown ints, such as 5, are rejected with UnsupportedOperationException rather than
        // returning null.
        throw new UnsupportedOperationException("not support type:" + type);
    }
}
