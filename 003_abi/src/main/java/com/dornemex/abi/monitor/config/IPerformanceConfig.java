/*
 * Read-only access to the usable memory ratio and the maximum cube cell count.
 */
package com.dornemex.abi.monitor.config;

public interface IPerformanceConfig {
    /**
     * 使用内存占比
     *
     * @return
     */
    float getUsableMemoryRatio();
    
    /**
     * 模型块区域的最大单元格数
     *
     * @return
     */
    long getMaxCubeCells();
}
