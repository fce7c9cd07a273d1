/*
 * A callback pair invoked around each memory scan round.
 */
package com.dornemex.abi.common.memory;

/**
 * 每轮内存扫描开始与结束时被调用
 */
public interface MemScanListener {

    void onStart();

    void onFinished();
}
