/*
 * Wraps a DuckDBETLEngine so that a job graph is checked by ExecutionPlanAnalyzer before it runs.
 * execute opens a connection from the factory, analyses the graph, and turns the report into a
 * decision. It then either throws on REJECT or continues, closing the analysis connection before
 * the job itself starts. forceExecute runs the job whatever the analysis finds, provided the
 * config allows forcing, and analyzeOnly returns the report without running anything. Engine and
 * analyzer share the one config instance given at construction.
 */
package com.dornemex.abi.etl.batch.analysis;

import com.dornemex.abi.etl.batch.api.IConnectionFactory;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.core.DuckDBETLEngine;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;

import java.sql.Connection;

/**
 * 集成执行计划分析的引擎包装类
 * 在任务执行前进行执行计划分析
 */
public class ExecutionPlanAwareEngine {

    private final DuckDBETLEngine delegate;
    private final ExecutionPlanAnalyzer analyzer;
    private final ExecutionPlanConfig config;
    private final IConnectionFactory connectionFactory;

    public ExecutionPlanAwareEngine(IConnectionFactory connectionFactory, ExecutionPlanConfig config) {
        // The delegate and the analysis use the same connection factory; the analysis takes its
        // own connection on each call and gives it back.
        this.delegate = new DuckDBETLEngine(connectionFactory);
        this.connectionFactory = connectionFactory;
        this.config = config;
        this.analyzer = new ExecutionPlanAnalyzer(config);
    }

    /**
     * 执行ETL任务（包含执行计划分析）
     */
    public TransformResult execute(GraphRuntimeModel model) throws TransformException {
        // 执行计划分析
        if (config.isEnabled()) {
            Connection connection = null;
            try {
                connection = connectionFactory.getConnection();
                AnalysisReport report = analyzer.analyze(model, connection);
                if (report != null) {
                    // The decision is computed only for a real report; what it says is acted on in
                    // handleDecision before the delegate is reached.
                    ExecutionDecision decision = analyzer.makeDecision(report);
                    handleDecision(decision, report);
                }
            } catch (TransformException e) {
                // 转换异常直接抛出
                throw e;
            } catch (Exception e) {
                // 严格模式下包装其他异常
                if (config.getLevel() == ExecutionPlanConfig.AnalysisLevel.STRICT) {
                    // Only STRICT turns analysis failures into ANALYSIS_ERROR; at other levels the
                    // exception is dropped and the job runs unchecked. A rejection thrown by
                    // handleDecision is caught by the earlier clause and rethrown unchanged, so it
                    // is never rewrapped here.
                    throw new TransformException("ANALYSIS_ERROR", "执行计划分析失败: " + e.getMessage(), e);
                }
            } finally {
                // 关闭连接
                if (connection != null) {
                    try {
                        // Closing in finally releases the connection before the delegate runs and
                        // also when a rejection is thrown. A failure to close does not stop the
                        // job.
                        connectionFactory.closeConnection(connection);
                    } catch (Exception e) {
                        // 忽略关闭异常
                    }
                }
            }
        }

        // 执行实际任务
        return delegate.execute(model);
    }

    /**
     * 处理决策结果
     */
    private void handleDecision(ExecutionDecision decision, AnalysisReport report) throws TransformException {
        // Only REJECT throws. WARN, ALLOW and FORCE return normally, and execute goes on to the
        // delegate.
        switch (decision.getAction()) {
            case WARN:
                // 警告与风险仅遍历，不做处理
                for (String warning : decision.getWarnings()) {
                }
                if (!decision.getRisks().isEmpty()) {
                    for (String risk : decision.getRisks()) {
                    }
                }
                break;

            case REJECT:
                // 构建错误消息
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("执行被拒绝：执行计划检查未通过\n\n");
                // The message is laid out as a heading and the reason, then risks and
                // high-priority suggestions when present, then advice that depends on whether
                // forcing is allowed.
                errorMsg.append("原因：").append(decision.getReason()).append("\n");

                if (!decision.getRisks().isEmpty()) {
                    errorMsg.append("\n发现的问题：\n");
                    for (String risk : decision.getRisks()) {
                        errorMsg.append("  - ").append(risk).append("\n");
                    }
                }

                if (!decision.getIndexSuggestions().isEmpty()) {
                    errorMsg.append("\n索引建议：\n");
                    for (ExecutionPlan.IndexSuggestion suggestion : decision.getIndexSuggestions()) {
                        // Only CRITICAL and HIGH suggestions are listed here; lower priorities
                        // still appear in the report but not in the rejection message.
                        if (suggestion.getPriority() == ExecutionPlan.IndexSuggestion.Priority.CRITICAL ||
                            suggestion.getPriority() == ExecutionPlan.IndexSuggestion.Priority.HIGH) {
                            errorMsg.append("  - ").append(suggestion.getReason()).append("\n");
                            if (suggestion.getDdl() != null) {
                                errorMsg.append("    SQL: ").append(suggestion.getDdl()).append("\n");
                            }
                        }
                    }
                }

                errorMsg.append("\n建议：\n");
                // canForce comes from allowForceExecution in the config, copied in makeDecision.
                if (decision.isCanForce()) {
                    errorMsg.append("1. 创建推荐的索引后重新执行\n");
                    errorMsg.append("2. 或使用强制执行模式（有风险）\n");
                } else {
                    errorMsg.append("必须创建推荐的索引后才能执行\n");
                }

                // The EXECUTION_REJECTED code lets callers tell a plan rejection apart from
                // ANALYSIS_ERROR and FORCE_NOT_ALLOWED.
                throw new TransformException("EXECUTION_REJECTED", errorMsg.toString());

            case ALLOW:
                // 正常执行
                break;

            case FORCE:
                // 强制执行风险仅遍历，不做处理
                for (String risk : decision.getRisks()) {
                }
                break;
        }
    }

    /**
     * 强制执行（绕过检查）
     */
    public TransformResult forceExecute(GraphRuntimeModel model) throws TransformException {
        // Forcing is refused up front when the config disallows it, before any connection is
        // opened.
        if (!config.isAllowForceExecution()) {
            throw new TransformException("FORCE_NOT_ALLOWED",
                "配置不允许强制执行，请先修改配置开启allowForceExecution");
        }

        // 仍然执行分析，结果不拦截执行
        if (config.isEnabled()) {
            Connection connection = null;
            try {
                connection = connectionFactory.getConnection();
                // Analysis still runs, but its result is not acted on and its exceptions are
                // swallowed, so once forcing is allowed the delegate always runs.
                AnalysisReport report = analyzer.analyze(model, connection);
                if (report != null && report.isHasCriticalIssues()) {
                    // 不拦截
                    for (String issue : report.getCriticalIssues()) {
                    }
                }
            } catch (Exception e) {
                // 忽略分析异常
            } finally {
                if (connection != null) {
                    try {
                        connectionFactory.closeConnection(connection);
                    } catch (Exception e) {
                        // 忽略关闭异常
                    }
                }
            }
        }

        // 执行实际任务
        return delegate.execute(model);
    }

    /**
     * 仅分析不执行
     */
    public AnalysisReport analyzeOnly(GraphRuntimeModel model) {
        if (!config.isEnabled()) {
            return null;
        }

        Connection connection = null;
        try {
            connection = connectionFactory.getConnection();
            return analyzer.analyze(model, connection);
        } catch (Exception e) {
            // A null result means either disabled analysis or an exception while getting the
            // connection or analysing; the return value alone does not tell the two apart.
            return null;
        } finally {
            if (connection != null) {
                try {
                    connectionFactory.closeConnection(connection);
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }

    /**
     * 获取配置
     */
    public ExecutionPlanConfig getConfig() {
        return config;
    }

    /**
     * 更新配置
     */
    public void updateConfig(ExecutionPlanConfig newConfig) {
        // 空实现：配置在构造时确定，运行时不修改
    }
}
