/*
 * Holds a link card's content on top of the fields inherited from BizModel, through a plain getter
 * and setter.
 */
package com.dornemex.abi.lightapp.model.ai.biz.url;

import com.dornemex.abi.lightapp.model.ai.biz.BizModel;

/**
 * 链接
 */
public class UrlModel extends BizModel{
    /**
     * 链接卡片内容
     */
    private UrlContent content;

    public UrlContent getContent() {
        return content;
    }

    public void setContent(UrlContent content) {
        this.content = content;
    }
}
