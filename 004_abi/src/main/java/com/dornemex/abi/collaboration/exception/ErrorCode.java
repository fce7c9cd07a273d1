package com.dornemex.abi.collaboration.exception;

/**
 * 协作空间错误码
 *
 */
public class ErrorCode
{
    /**
     * 错误码前缀
     */
    private static final int COLLABORATION_SPACE_PREFIX = 23770000;

    /**
     * 该空间名称已存在，建议使用其他名称
     */
    public static final int SPACE_NAME_DUPLICATE = COLLABORATION_SPACE_PREFIX + 1001;

    /**
     * {0}无协作空间相关权限，请联系管理员
     */
    public static final int SPACE_NO_COLLABORATION_PERM = COLLABORATION_SPACE_PREFIX + 1002;

    /**
     * 协作空间不存在
     */
    public static final int SPACE_NOT_FOUND = COLLABORATION_SPACE_PREFIX + 1003;

    /**
     * 获取协作空间资源锁失败
     */
    public static final int LOCK_NOT_ACQUIRED = COLLABORATION_SPACE_PREFIX + 1004;

    /**
     * 用户所在的协作空间不存在，请联系管理员
     */
    public static final int SPACE_NOT_EXISTS = COLLABORATION_SPACE_PREFIX + 1005;

    /**
     * 该用户没有删除协作空间的权限
     */
    public static final int NO_DELETE_PERMISSION = COLLABORATION_SPACE_PREFIX + 1006;

    /**
     * 当前用户不是【{0}】的管理员，请联系其协作空间管理员
     */
    public static final int SPACE_NO_ADMIN_PERM = COLLABORATION_SPACE_PREFIX + 1007;

    /**
     * 当前用户协作空间无导出权限，请联系管理员
     */
    public static final int SPACE_NO_EXPORT_PERM = COLLABORATION_SPACE_PREFIX + 1008;

    /**
     * 当前用户不是【{0}】的管理员，无法导出，请联系其协作空间管理员
     */
    public static final int SPACE_EXPORT_NO_ADMIN_PERM = COLLABORATION_SPACE_PREFIX + 1009;

    /**
     * 协作空间导入失败，请联系管理员
     */
    public static final int SPACE_IMPORT_ERROR = COLLABORATION_SPACE_PREFIX + 1010;

    /**
     * 协作空间删除异常，请联系管理员
     */
    public static final int SPACE_DELETE_DATA_ERROR = COLLABORATION_SPACE_PREFIX + 1012;


    /**
     * 协作空间导出异常，请联系管理员
     */
    public static final int SPACE_EXPORT_ERROR = COLLABORATION_SPACE_PREFIX + 1013;

    /**
     * 当前用户协作空间无空间推送设置权限，请联系管理员
     */
    public static final int SPACE_NO_PUSH_RECORD_SETTING_PERM = COLLABORATION_SPACE_PREFIX + 1014;

    /**
     * 该用户不是小组成员
     */
    public static final int SPACE_MEMBER_NOT_EXIST = COLLABORATION_SPACE_PREFIX + 1015;
}
