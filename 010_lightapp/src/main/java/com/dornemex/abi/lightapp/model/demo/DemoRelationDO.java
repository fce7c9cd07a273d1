/*
 * Persisted row linking a user to a demo analysis; it adds no fields to BaseDO.
 */
package com.dornemex.abi.lightapp.model.demo;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 用户与演示分析的关联
 */
public class DemoRelationDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
