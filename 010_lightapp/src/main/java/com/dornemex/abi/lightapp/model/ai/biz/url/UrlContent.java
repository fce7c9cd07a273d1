package com.dornemex.abi.lightapp.model.ai.biz.url;

/**
 * 链接卡片内容
 */
public class UrlContent {
}
