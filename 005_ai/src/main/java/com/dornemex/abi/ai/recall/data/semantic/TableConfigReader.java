package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.model.vo.TableConfigVO;

import java.util.List;

/**
 * 功能：按主题ID读取表配置列表。
 */
public interface TableConfigReader {

    /**
     * 根据主题ID读取该主题下的表配置列表。
     *
     * @param subjectId 主题ID
     * @return 表配置列表
     */
    List<TableConfigVO> findBySubjectId(String subjectId);
}
