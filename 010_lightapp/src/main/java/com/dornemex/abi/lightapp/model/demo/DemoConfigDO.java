/*
 * Persisted demo-hiding configuration row that adds no fields to BaseDO.
 */
package com.dornemex.abi.lightapp.model.demo;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 演示数据隐藏配置
 */
public class DemoConfigDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
