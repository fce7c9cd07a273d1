package com.dornemex.abi.dbmanage.model;

/**
 * 数据库连接授权中的值与显示文本，与发布中的同名模型相同
 */
public class ValueTextPair extends com.dornemex.abi.publish.model.ValueTextPair {
}
