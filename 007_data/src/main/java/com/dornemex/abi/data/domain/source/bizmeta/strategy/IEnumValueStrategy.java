/*
 * Custom strategy contract that takes an enum map and an enum value and returns the handled value
 * as a String.
 */
package com.dornemex.abi.data.domain.source.bizmeta.strategy;

import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.util.Map;

public interface IEnumValueStrategy extends ICustomStrategy {
    /**
     * 处理枚举关联编码(label)参数
     *
     * @param enumMap
     * @param enumValue
     * @return
     */
    String handEnumValue(Map<String, String> enumMap, String enumValue);
}
