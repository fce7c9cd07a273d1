package com.dornemex.abi.lightapp.model.ai.biz;

/**
 * 业务卡片模型基类
 */
public class BizModel {
}
