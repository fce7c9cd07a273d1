package com.dornemex.abi.core.engine.query.builder;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

/**
 * 过滤条件表达式构建器接口
 */
@FunctionalInterface
public interface FilterExpressionBuilder {
  /**
   * 构建过滤条件表达式
   *
   * @param filter 过滤条件
   * @param fieldExp 维度列的表达式
   * @param field 分析字段对象
   * @return 表达式
   */
  String buildExpression(AbstractAnalyticalFilter filter, String fieldExp, AnalyticalField field);
}
