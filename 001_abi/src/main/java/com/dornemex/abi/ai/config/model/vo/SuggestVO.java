/*
 * Mutable bean for one suggested question of a subject: id, text and display order. The order is
 * an Integer that stays null until set, so code that sorts by it must handle null.
 */
package com.dornemex.abi.ai.config.model.vo;

/**
 * 主题的建议问（t_abi_ai_suggest 一行）
 */
public class SuggestVO {

    private String id;
    private String content;
    private Integer order;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
