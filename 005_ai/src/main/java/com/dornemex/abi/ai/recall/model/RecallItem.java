package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;

/**
 * 召回条目：命中的内容、得分、召回方式与知识来源；文本召回时记录命中的文本片段与位置
 */
public class RecallItem {

    private String content;
    private float score;
    private RecallStrategyType recallType;
    private KnowledgeSource source;
    private String text;
    private Integer startIndex;
    private Integer endIndex;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public RecallStrategyType getRecallType() {
        return recallType;
    }

    public void setRecallType(RecallStrategyType recallType) {
        this.recallType = recallType;
    }

    public KnowledgeSource getSource() {
        return source;
    }

    public void setSource(KnowledgeSource source) {
        this.source = source;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }
}
