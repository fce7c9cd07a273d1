/*
 * Two statuses whose persisted form is the constant name, so renaming one changes stored values.
 */
package com.dornemex.abi.workbench.model;

public enum PinTabStatus {

    /**
     * 删除
     */
    deleted,

    /**
     * 无权限
     */
    noPermission;

    public String toPersistence() {
        return name();
    }
}
