/*
 * Defines the numeric error codes for hand-over failures as one shared base plus a per-case
 * offset. The class is package-private, so only code in this exception package can read these
 * constants.
 */
package com.dornemex.abi.handover.exception;

/**
 * 错误码
 *
 * @title ErrorCode
 * @see com.dornemex.abi.handover.exception
 */
class ErrorCode {

    /**
     * This base is added to every code. For example, NO_PERMISSION is 9100000 + 10000 = 9110000,
     * and HAND_OVER is 9100000 + 99000 = 9199000.
     */
    private static final int PREFIX = 9100000;

    /**
     * 无权限
     */
    public static final int NO_PERMISSION = PREFIX + 10000;
    /**
     * 轻分析文件存储达到上限
     */
    public static final int QING_FILE_STORAGE_LIMIT = PREFIX + 10001;

    /**
     * 无法获取移动端登录员工 id
     */
    public static final int NOT_GET_LAPP_OPEND_ID = PREFIX + 10002;

    /**
     * 用户正在交接中
     */
    public static final int IS_IN_HAND_OVERING = PREFIX + 10003;

    /**
     * 交接源不存在
     */
    public static final int HAND_OVER_SOURCE_NOT_EXIST = PREFIX + 10004;

    /**
     * 用户没有资源可被交接
     */
    public static final int NOTHING_TO_HAND_OVER = PREFIX + 10005;

    /**
     * 业务交接系统失败
     */
    public static final int HAND_OVER = PREFIX + 99000;

}
