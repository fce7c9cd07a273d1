/*
 * Kinds of data item a space export carries; each constant's name is also its XML element name.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 空间的导出数据项类型
 */
public enum ExportDataType {

    //权限标签
    PermissionLabel(0),

    //报表
    QingReport(1);

    private int order;

    ExportDataType(int order){
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
