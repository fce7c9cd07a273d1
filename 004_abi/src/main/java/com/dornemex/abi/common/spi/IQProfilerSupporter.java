/*
 * An extension point that wraps a prepared statement, given its SQL text, in a profiling proxy.
 */
package com.dornemex.abi.common.spi;

import java.sql.PreparedStatement;

/**
 * 性能分析扩展点：为预编译语句生成记录执行情况的代理（由 ServiceLoader 提供实现）
 */
public interface IQProfilerSupporter {

    PreparedStatement makeProxy(String sql, PreparedStatement preparedStatement);
}
