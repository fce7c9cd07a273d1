/*
 * Maps each analysis view type to a string code from "1" to "4" through toPersistance. There is no
 * lookup from a code back to a constant.
 */
package com.dornemex.abi.publish.lapp.model;

/**
 * LAPP分析视图类型
 * 
 * 
 */
public enum ViewTypeEnum
{
    /**
     * 长视图
     */
    LONGER("1"),
    
    /**
     * 方格视图
     */
    SQUARE("2"),
    
    
    /**
     * 驾驶舱
     */
    DASHBOARD("3"),
    
    /**
     * 报表
     */
    RPT("4");
    
    private String id;
    
    private ViewTypeEnum(String id){
        this.id = id;
    }

    public String toPersistance() {
        return id;
    }
    
}
