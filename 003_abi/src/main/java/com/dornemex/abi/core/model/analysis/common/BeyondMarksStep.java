package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.model.analysis.square.SquareModel;

import java.util.Set;

/**
 * 标准方分析流程中有序执行、不依赖标记模块的「补列」类步骤。
 */
public interface BeyondMarksStep {

    /**
     * 在统计「执行/预览分析所用元数据字段名集合」时向 {@code collector} 添加本步所需的度量或 meta 名。
     * 不在此处修改 {@link SquareModel}。
     */
    default void collectUsedMetaNames(SquareModel model, java.util.Set<String> collector) {
        // 默认无额外度量需求
    }

    /**
     * 执行补列逻辑，向 {@link ExecutionMeasureContext} 写入 {@code measureFields}（或经辅助逻辑写入）等。
     */
    void append(ExecutionMeasureContext ctx);
}
