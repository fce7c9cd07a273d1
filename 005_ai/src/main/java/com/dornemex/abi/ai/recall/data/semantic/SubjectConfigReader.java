package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;

/**
 * 功能：按主题ID读取主题配置。
 */
public interface SubjectConfigReader {

    /**
     * 根据主题ID读取主题配置。
     *
     * @param subjectId 主题ID
     * @return 主题配置
     */
    SubjectConfigVO findBySubjectId(String subjectId);
}
