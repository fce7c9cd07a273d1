package com.dornemex.abi.table.event;

/**
 * 分析表提取数据完成监听器
 */
public interface IExtractDataListener {

    /**
     * 提取数据完成后回调
     *
     * @param event 事件上下文
     */
    void onExtractDataCompleted(ExtractDataEvent event);
}
