package com.dornemex.abi.lightapp.model.datacenter;

/**
 * Unlike the other enums here, these constants have no id string and no converter.
 */
public enum DisplayMode {

    NONE, // 无显示模式
    SHOW_ALL, // 显示所有
    SHOW_LAST_USED; // 显示最近使用过的

}
