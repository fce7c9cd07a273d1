package com.dornemex.abi.common.schedule;

/**
 * 定义应用调度任务名称
 */
public class AbiScheduleName {
    /**
     * 推送执行
     */
    public static final String PUSH_EXECUTE = "pushExecute";

    /**
     * 邮件发布执行：执行邮件推送
     */
    public static final String EMAIL_PUBLISH_EXECUTE="emailPublishExecute";

    /**
     * 更新缩略图
     */
    public static final String UPDATE_LAPP_THUMBNAIL = "updateLappThumbnail";

    /**
     * 萃取主题数据
     */
    public static final String EXTRACT_THEME_DATA = "extractThemeData";
    
    /**
     * 源表萃取数据
     */
    public static final String ABI_SOURCE_TABLE_EXTRACT_DATA = "abiSourceTableExtractData";
}
