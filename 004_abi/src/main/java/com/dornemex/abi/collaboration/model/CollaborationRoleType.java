/*
 * Maps collaboration-space roles to fixed integer codes 0 to 2 and back again; convertFromValue
 * returns null for any code outside that range, so callers must check the result before using it.
 */
package com.dornemex.abi.collaboration.model;

public enum CollaborationRoleType {
    //成员
    MEMBER(0),

    //管理员
    ADMIN(1),

    //创建者
    CREATOR(2);

    private int value;

    CollaborationRoleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * For example, 1 yields ADMIN, while 5 falls to the default branch and yields null.
     */
    public static CollaborationRoleType convertFromValue(int value) {
        CollaborationRoleType returnType = null;
        switch (value) {
            case 0:
                returnType = MEMBER;
                break;
            case 1:
                returnType = ADMIN;
                break;
            case 2:
                returnType = CREATOR;
                break;
            default:
                break;
        }

        return returnType;
    }
}
