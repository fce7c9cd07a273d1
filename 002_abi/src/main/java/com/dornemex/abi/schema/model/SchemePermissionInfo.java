/*
 * Maps one scheme permission row to a mutable bean. The type field decides whether viewerId names
 * a user or a role.
 */
package com.dornemex.abi.schema.model;

import java.util.Date;

/**
 * One row of T_ABI_SHARE_SCHEME_PERM: a user or role that may view a shared scheme.
 */
public class SchemePermissionInfo {
    private String id;
    private String schemeId;
    /**
     * Read it together with type, because the same string could be either a user id or a role id.
     */
    private String viewerId;
    private SchemePermissionTypeEnum type;
    /**
     * java.util.Date is mutable, and the getter returns the stored object itself, so a caller that
     * changes it changes this row.
     */
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public SchemePermissionTypeEnum getType() {
        return type;
    }

    public void setType(SchemePermissionTypeEnum type) {
        this.type = type;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
