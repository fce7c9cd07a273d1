/*
 * Pairs a subject with its configuration; the test sends both halves to saveWithConfig and reads
 * configVO.subjectId back from detailWithConfig.
 */
package com.dornemex.abi.subject.model;

import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;

/**
 * 主题及其 AI 配置
 */
public class SubjectDetailConfigVO {

    private SubjectVO modelVO;
    private SubjectConfigVO configVO;

    public void setModelVO(SubjectVO modelVO) {
        this.modelVO = modelVO;
    }

    public void setConfigVO(SubjectConfigVO configVO) {
        this.configVO = configVO;
    }
}
