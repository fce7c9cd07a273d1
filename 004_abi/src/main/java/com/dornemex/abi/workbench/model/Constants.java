/*
 * Holds shared string constants: keys read from publish request extension parameters, plus the
 * group id "0" for the root node.
 */
package com.dornemex.abi.workbench.model;

public class Constants {
    /**
     * 发布请求扩展参数中 小组件文件夹路径
     */
    public static final String WIDGET_SOURCE_PATH = "widgetSourcePath";
    public static final String IS_PRESET = "isPreset";
    public static final String REFTOID = "refToId";
    public static final String ROOT_NODE_GROUP_ID = "0";
}
