package com.dornemex.abi.common.initialize;

/**
 * 数据初始化结果
 *
 */
public enum DataInitializedStatus {

    /**
     * 未初始化
     */
    UNINITIALIZED,

    /**
     * 已初始化且成功
     */
    INITIALIZED_SUCCESS,

    /**
     * 已初始化且失败
     */
    INITIALIZED_FAILED;

}
