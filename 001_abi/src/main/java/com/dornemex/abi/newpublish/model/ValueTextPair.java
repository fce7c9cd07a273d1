package com.dornemex.abi.newpublish.model;

/**
 * 值与显示文本（如用户ID与用户名）
 */
public class ValueTextPair extends com.dornemex.abi.publish.model.ValueTextPair {
}
