/*
 * External user types, each paired with a fixed string code. toPersistance returns the code, and
 * fromPersistance finds the constant by a linear search over values().
 */
package com.dornemex.abi.lightapp.model.user;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;

/**
 * 外部用户类型，持久化为编码（与发布端的轻应用用户类型编码一致）
 */
public enum UserType {

    YZJ_OPENID("10"),
    DINGDING_CORPID_USERID("20"),
    WXQYH_CORPID_USERID("30"),
    MISSION_CLOUD_PHONE("40"),
    ROBOT_PUSH("50"),
    DINGDING_OFFLINE_CORPID_USERID("60"),
    WELINK_CORPID_USERID("70"),
    WXXCX_PHONE("80"),
    ALL("90"),
    THIRD_PARTY("99"),
    /**
     * Codes are compared as exact strings, so "A0" matches but "a0" or "A0 " does not.
     */
    JDY_USERID("A0");

    private String id;

    private UserType(String id) {
        this.id = id;
    }

    public String toPersistance() {
        return this.id;
    }

    public static UserType fromPersistance(String id) throws PersistentModelParseException {
        for (UserType userType : values()) {
            if (userType.id.equals(id)) {
                return userType;
            }
        }
        // This is reached for any unmatched code, including null, because id.equals(null) is false
        // for every constant. A null code therefore throws rather than returning null.
        throw new PersistentModelParseException("Unknown UserType: " + id);
    }
}
