/*
 * Persisted mapping from an external user, identified by an id together with a UserType, to a
 * unified unionId. The same external id under two types maps to two rows.
 */
package com.dornemex.abi.lightapp.model.user;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 轻应用用户：外部用户（id+类型）与统一用户unionId的对应
 */
public class UserDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private String unionId;

    private String externalUserId;

    /**
     * Kept as the enum. UserType's toPersistance and fromPersistance convert it to and from the
     * stored code.
     */
    private UserType externalUserType;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }

    public UserType getExternalUserType() {
        return externalUserType;
    }

    public void setExternalUserType(UserType externalUserType) {
        this.externalUserType = externalUserType;
    }
}
