package com.dornemex.abi.etl.streaming.watermark;

/**
 * 水位管理器接口。
 * 管理每张表的水位状态。
 */
public interface WatermarkManager {

    /**
     * 加载指定表的水位状态。
     *
     * @param tableName 表名
     * @return 水位状态，如果不存在返回null
     */
    Watermark loadWatermark(String tableName);

    /**
     * 保存水位状态。
     *
     * @param watermark 水位状态
     */
    void saveWatermark(Watermark watermark);

    /**
     * 删除指定表的水位状态。
     *
     * @param tableName 表名
     * @return 是否删除成功
     */
    boolean deleteWatermark(String tableName);
}
