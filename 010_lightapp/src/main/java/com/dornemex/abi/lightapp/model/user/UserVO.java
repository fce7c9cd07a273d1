/*
 * Incoming light-app user with its raw id and type code. A code such as "20" maps to
 * DINGDING_CORPID_USERID through UserType.fromPersistance; nothing here validates it.
 */
package com.dornemex.abi.lightapp.model.user;

/**
 * 发布端传递的轻应用用户：用户id与用户类型编码
 */
public class UserVO {

    private String lappUserId;

    private String lappUserType;

    public String getLappUserId() {
        return lappUserId;
    }

    public void setLappUserId(String lappUserId) {
        this.lappUserId = lappUserId;
    }

    public String getLappUserType() {
        return lappUserType;
    }

    public void setLappUserType(String lappUserType) {
        this.lappUserType = lappUserType;
    }
}
