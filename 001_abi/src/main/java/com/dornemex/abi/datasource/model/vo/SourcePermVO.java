/*
 * Names one grantee of a data connection, as produced by SourcePermPO.toVO from a stored grant,
 * without the row or connection ids.
 */
package com.dornemex.abi.datasource.model.vo;

/**
 * 数据连接的授权对象，type 为 "0" 用户、"1" 角色
 */
public class SourcePermVO {

    private String type;
    private String viewId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}
