/*
 * Integer error codes for the publish module, used by the exceptions in this package. Most codes
 * are PREFIX plus a small offset, e.g. PUBLISH_NOT_FOUND = 2300000 + 1001 = 2301001, while PUBLISH
 * is a fixed catch-all value.
 */
package com.dornemex.abi.publish.exception;

public class ErrorCode {

    private static final int PREFIX = 2300000;

    //发布总错误码
    public static final int PUBLISH = 2399000;

    //发布推送异常 start

    public static final int PUBLISH_NOT_FOUND = PREFIX + 1001;
    public static final int PUBLISH_NAME_DUPLICATE = PREFIX + 1002;

    public static final int PUBLISH_SCHEDULEMODEL = PREFIX + 1003;
    public static final int MISMATCH_SOURCETYPE = PREFIX + 1004;
    public static final int PUBLISH_NO_PERMISSION = PREFIX + 1005;
    public static final int PUBLISH_SOURCE_PUBLISH_NOT_EXIST = PREFIX + 1006;
    public static final int PUBLISH_SOURCE_SUBJECT_NOT_EXIST = PREFIX + 1007;
    public static final int PUBLISH_SOURCE_DASHBOARD_NOT_EXIST = PREFIX + 1008;

    public static final int PUBLISH_NAME_DUPLICATE_NOT_SAME_SOURCE = PREFIX + 1009;

    public static final int REF_MAP_NOT_FOUND_EXCEPTION = PREFIX + 1013;
    public static final int REF_CODE_NOT_FOUND_EXCEPTION = PREFIX + 1020;

    public static final int FILE_LIMIT_EXCEPTION = PREFIX + 1010;
    public static final int PUBLISH_SOURCE_EXTREPORT_NOT_EXIST = PREFIX + 1011;

    public static final int PUBLISH_EXTREPORT_NOT_PRESET_PERM = PREFIX + 1012;
    //发布推送异常 end

    public static final int PUBLISH_PERM_LABEL_DUPLICATE_NAME  = PREFIX + 2001;
    public static final int PERM_LABEL_EXPORT_NOT_EXIST = PREFIX + 2002;

    /**
     * Offsets are not declared in numeric order (1013 and 1020 appear above 1010, 1014 here), so
     * check every constant for a clash before adding a new one.
     */
    public static final int CASCADE_MAX_LIMIT = PREFIX + 1014;
    public static final int SAVE_MESSAGE_ERROR = PREFIX + 1015;

    public static final int PUBLISH_NO_OPERA_AUTH = PREFIX + 1016;

    //导出权限标签描述错误
    public static final int EXPORT_PERMISSION_LABEL = PREFIX + 3001;
    //非快照中心成员推订阅
    public static final int PUBLISH_NO_SNAP_CENTER_AUTH = PREFIX + 1017;
    //不具备推送权限
    public static final int PUBLISH_PERMISSION = PREFIX + 1018;
    //获取用户名为空
    public static final int USER_NAME_NOT_FOUND = PREFIX + 1019;
}
