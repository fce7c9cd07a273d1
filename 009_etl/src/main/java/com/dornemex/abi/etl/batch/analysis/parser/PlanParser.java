package com.dornemex.abi.etl.batch.analysis.parser;

import com.dornemex.abi.etl.batch.analysis.ExecutionPlan;

import java.sql.Connection;
import java.util.Set;

/**
 * 执行计划解析器抽象
 *
 * <p>不同数据库的执行计划格式不同，需要特定的解析器将其转换为统一格式。
 */
public interface PlanParser {

    /**
     * 判断是否支持该数据库类型
     *
     * @param databaseType 数据库类型
     * @return 是否支持
     */
    boolean supports(String databaseType);

    /**
     * 解析执行计划
     *
     * @param sql SQL语句
     * @param connection 数据库连接
     * @return 执行计划
     * @throws Exception 解析异常
     */
    ExecutionPlan parse(String sql, Connection connection) throws Exception;

    /**
     * 提取SQL语句中的表名
     *
     * @param sql SQL语句
     * @return 表名集合
     */
    Set<String> extractTables(String sql);

    /**
     * 获取数据库类型
     */
    String getDatabaseType();
}
