package com.dornemex.abi.map.exception;

/**
 * 地图子系统有关的全部错误码
 */
class ErrorCode {

    /**
     * 默认错误码
     */
    public static final int MAP_PROGRAM_EXCEPTION = 7010001;

    /**
     * 地图分组重名
     */
    public static final int MAP_GROUP_DUPLICATE_NAME = 7010002;

    /**
     * 删除的地图分组不为空
     */
    public static final int MAP_GROUP_NOT_EMPTY = 7010003;

    /**
     * 地图重名
     */
    public static final int MAP_DUPLICATE_NAME = 7010004;

    /**
     * 地图分组不允许无组 
     */
    public static final int MAP_GROUP_CAN_NOT_NO = 7010005;

    /**
     * 地图文件不存在
     */
    public static final int MAP_NOT_FOUND = 7010006;

    /**
     * 地图数据为空
     */
    public static final int MAP_EMPTY = 7010007;
}
