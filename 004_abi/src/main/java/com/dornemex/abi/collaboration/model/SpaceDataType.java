package com.dornemex.abi.collaboration.model;

/**
 * No numeric codes are set, so ordinal() follows declaration order, e.g. THEME is 3.
 */
public enum SpaceDataType {

    //数据集
    DATASET,

    //报表
    REPORT,

    //数据面板
    DASHBOARD,

    //主题
    THEME,

    //发布
    PUBLISH,

    //推送
    PUSH
}
