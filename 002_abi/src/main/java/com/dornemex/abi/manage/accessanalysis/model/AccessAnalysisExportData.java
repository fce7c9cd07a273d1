/*
 * Defines seven fixed index positions, 0 through 6, for the access-analysis export: three on the
 * user side, three on the data side, and one for operation time and type.
 */
package com.dornemex.abi.manage.accessanalysis.model;

public class AccessAnalysisExportData {
    // 行标题：用户ID与名称
    public static final int USER_INDEX = 0;
    // 用户类别
    public static final int USER_INDEX_CLICK_TYPE = 1;
    // 用户名
    public static final int USER_INDEX_CLICK_NAME = 2;
    // 该用户的具体操作动作，列标题：数据ID与名称
    public static final int DATA_INDEX = 3;
    // 数据类别
    public static final int DATA_INDEX_CLICK_TYPE = 4;
    // 数据名
    public static final int DATA_INDEX_CLICK_NAME = 5;

    // 操作记录的操作时间
    public static final int OPERATION_TIME_AND_TYPE = 6;
}
