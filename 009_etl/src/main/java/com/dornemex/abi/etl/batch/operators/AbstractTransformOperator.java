package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformOperator;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.util.SqlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象转换算子基类
 *
 * <p>提供所有转换算子的通用功能模板方法：</p>
 * <ul>
 *   <li>validate(): 通用校验流程（上下文、配置、类型匹配）</li>
 *   <li>execute(): 通用执行流程（输入表查找、输出表生成、错误清理）</li>
 *   <li>cleanup(): 通用清理逻辑</li>
 * </ul>
 *
 * <p>子类只需实现以下抽象方法：</p>
 * <ul>
 *   <li>getOperatorPrefix(): 返回临时表前缀</li>
 *   <li>getSupportedConfigType(): 返回支持的配置类型</li>
 *   <li>validateConfig(): 算子特有的配置校验</li>
 *   <li>doExecute(): 实际执行逻辑</li>
 * </ul>
 *
 * @see TransformOperator
 */
public abstract class AbstractTransformOperator implements TransformOperator {

    /**
     * The logger is bound to the base class, so messages name the concrete operator through
     * getClass().getSimpleName().
     */
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTransformOperator.class);

    // ==================== 抽象方法（子类必须实现）====================

    /**
     * 获取算子标识（用于临时表命名）
     *
     * @return 算子标识字符串
     */
    protected abstract String getOperatorPrefix();

    /**
     * 获取支持的配置类型
     *
     * @return 配置类型
     */
    protected abstract Class<?> getSupportedConfigType();

    /**
     * 配置参数校验（算子特有的校验逻辑）
     *
     * @param config 配置对象
     * @throws TransformException 校验失败时抛出
     */
    protected abstract void validateConfig(Object config) throws TransformException;

    /**
     * 执行转换逻辑（子类实现具体转换）
     *
     * @param context    转换上下文（提供 Connection 和图上下文）
     * @param config     转换配置
     * @param inputTable 输入表名（不需要输入表时为 null）
     * @param outputTable 输出表名（由父类生成，子类直接使用）
     * @return 转换结果
     * @throws Exception 执行错误
     */
    protected abstract TransformResult doExecute(TransformContext context, Object config,
                                                  String inputTable, String outputTable) throws Exception;

    /**
     * 是否需要输入表
     *
     * <p>默认 true。不需要输入表的算子应重写返回 false。</p>
     *
     * @return 是否需要输入表
     */
    protected boolean requireInputTable() {
        return true;
    }

    // ==================== 通用方法（父类实现）====================

    /**
     * 配置校验
     *
     * <p>通用校验流程：</p>
     * <ol>
     *   <li>校验 context 非 null</li>
     *   <li>校验 config 非 null</li>
     *   <li>校验配置类型匹配（调用 getSupportedConfigType()）</li>
     *   <li>调用 validateConfig() 进行算子特有校验</li>
     * </ol>
     *
     * @param context 转换上下文
     * @param config 转换配置
     * @throws Exception 校验失败时抛出 TransformException
     */
    @Override
    public void validate(TransformContext context, Object config) throws Exception {
        // 1. 校验 context
        if (context == null) {
            throw new TransformException(
                ErrorCode.INVALID_CONTEXT,
                ErrorCode.INVALID_CONTEXT.getDefaultMessage()
            );
        }

        // 2. 校验 config
        if (config == null) {
            throw new TransformException(
                ErrorCode.INVALID_CONFIG,
                "Configuration cannot be null"
            );
        }

        // 3. 校验配置类型
        Class<?> supportedType = getSupportedConfigType();
        // When getSupportedConfigType returns null, the type check is skipped and only
        // validateConfig applies.
        if (supportedType != null && !supportedType.isInstance(config)) {
            throw new TransformException(
                ErrorCode.INVALID_CONFIG,
                String.format("Expected %s, got: %s",
                    supportedType.getSimpleName(),
                    config.getClass().getSimpleName())
            );
        }

        // 4. 算子特有校验
        validateConfig(config);

        LOG.debug("[ETL] {} 校验通过", getClass().getSimpleName());
    }

    /**
     * 执行转换
     *
     * <p>通用执行流程：</p>
     * <ol>
     *   <li>生成临时输出表名</li>
     *   <li>查找输入表（如果需要）</li>
     *   <li>调用 doExecute() 执行实际逻辑</li>
     *   <li>异常时清理临时表</li>
     * </ol>
     *
     * @param context 转换上下文
     * @param config 转换配置
     * @return 转换结果
     * @throws Exception 执行失败时抛出异常
     */
    @Override
    public TransformResult execute(TransformContext context, Object config) throws Exception {
        // The output name is generated before the input lookup. If that lookup fails, nothing has
        // been created yet, so nothing is dropped.
        String inputTable = null;
        String outputTable = SqlUtils.generateTempTableName(getOperatorPrefix());

        // 查找输入表
        if (requireInputTable()) {
            inputTable = SqlUtils.findInputTableFromGraph(context, getClass().getSimpleName());
            // Failing here stops the operator before any SQL runs.
            if (inputTable == null) {
                throw new TransformException(
                    ErrorCode.NO_INPUT_TABLE,
                    ErrorCode.NO_INPUT_TABLE.formatMessage(getClass().getSimpleName())
                );
            }
        }

        // Timing starts after the input lookup, so the recorded time covers doExecute only.
        long startTime = System.currentTimeMillis();

        // Any exception from doExecute drops the output table first and is then rethrown
        // unchanged.
        try {
            TransformResult result = doExecute(context, config, inputTable, outputTable);

            // A null result is returned as is, without a recorded time.
            if (result != null) {
                result.setExecutionTimeMs(System.currentTimeMillis() - startTime);
                LOG.debug("[ETL] {} 执行完成 | 输出表: {} | 行数: {} | 耗时: {}ms",
                    getClass().getSimpleName(), outputTable,
                    result.getRowCount(), result.getExecutionTimeMs());
            }

            return result;
        } catch (Exception e) {
            // 异常时清理临时表
            SqlUtils.dropTableIfExists(context.getConnection(), outputTable);
            throw e;
        }
    }

    /**
     * 资源清理
     *
     * <p>通用清理逻辑：删除临时表。</p>
     *
     * @param context 转换上下文
     * @param config 转换配置
     */
    @Override
    public void cleanup(TransformContext context, Object config) {
        // A null context makes cleanup a no-op, so it can run after validate has rejected the
        // context.
        if (context == null) {
            return;
        }

        // Only the table that findTempTable returns for this operator's prefix is dropped on each
        // call.
        String tempTable = SqlUtils.findTempTable(context, getOperatorPrefix());
        if (tempTable != null) {
            SqlUtils.dropTableIfExists(context.getConnection(), tempTable);
            LOG.debug("[ETL] 清理临时表: {}", tempTable);
        }
    }

    /**
     * 判断是否支持该配置类型
     *
     * @param config 转换配置
     * @return 是否支持
     */
    @Override
    public boolean supports(Object config) {
        Class<?> supportedType = getSupportedConfigType();
        // This matches step 3 of validate, except that a null type or a null config gives false
        // here.
        return supportedType != null && supportedType.isInstance(config);
    }

    // ==================== 辅助方法（子类可选使用）====================

    /**
     * 获取表的行数
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @return 行数
     * @throws SQLException 若执行失败
     */
    protected long getRowCount(Connection connection, String tableName) throws SQLException {
        return SqlUtils.getRowCount(connection, tableName);
    }

    /**
     * 获取表的列名列表
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @return 列名列表
     * @throws SQLException 若执行失败
     */
    protected List<String> getColumnNames(Connection connection, String tableName) throws SQLException {
        return SqlUtils.getColumnNames(connection, tableName);
    }

    /**
     * 校验表是否存在
     *
     * @param context   转换上下文
     * @param tableName 表名
     * @throws TransformException 校验失败时抛出
     */
    protected void validateTableExists(TransformContext context, String tableName) throws TransformException {
        SqlUtils.validateTableExists(context.getConnection(), tableName);
    }

    /**
     * 格式化 SQL 值
     *
     * @param value 值
     * @return 格式化后的字符串
     */
    protected String formatSqlValue(Object value) {
        return SqlUtils.formatValue(value);
    }

    /**
     * 转义标识符
     *
     * @param identifier 标识符
     * @return 转义后的标识符
     */
    protected String escapeIdentifier(String identifier) {
        // Null and empty identifiers are returned unquoted.
        if (identifier == null || identifier.isEmpty()) {
            return identifier;
        }
        // Embedded double quotes are doubled, e.g. a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
