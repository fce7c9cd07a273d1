/*
 * A stored text chunk held as plain properties: its id, the knowledge it belongs to, its content,
 * and filter and extend strings kept as opaque text.
 */
package com.dornemex.abi.ai.vector.entity;

/**
 * 向量库中的一个文本块：所属知识、内容、过滤标签与扩展信息
 */
public class Chunk {

    private String id;
    private String knowledgeId;
    private String content;
    /**
     * One string per chunk; the code here gives it no format and does not parse it.
     */
    private String filter;
    private String extend;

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

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
