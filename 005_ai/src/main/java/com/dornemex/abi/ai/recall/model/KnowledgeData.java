package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.enums.KnowledgeDataStatus;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;

/**
 * 知识条目：一条可召回的文本及其标准词与来源
 */
public class KnowledgeData {

    private String id;
    private String knowledgeId;
    private String content;
    private KnowledgeDataStatus status;
    private String standardWord;
    private KnowledgeSource source;
    private KnowledgeSourceType sourceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public KnowledgeDataStatus getStatus() {
        return status;
    }

    public void setStatus(KnowledgeDataStatus status) {
        this.status = status;
    }

    public String getStandardWord() {
        return standardWord;
    }

    public void setStandardWord(String standardWord) {
        this.standardWord = standardWord;
    }

    public KnowledgeSource getSource() {
        return source;
    }

    public void setSource(KnowledgeSource source) {
        this.source = source;
    }

    public KnowledgeSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(KnowledgeSourceType sourceType) {
        this.sourceType = sourceType;
    }
}
