package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.data.model.designtime.SourceTableBox;

/**
 * 功能：按主题和表读取设计期源表模型。
 */
public interface SourceTableModelReader {

    /**
     * 加载指定主题和表对应的设计期完整模型。
     *
     * @param subjectId 主题ID
     * @param tableId   表ID
     * @return 设计期源表模型
     */
    SourceTableBox load(String subjectId, String tableId);
}
