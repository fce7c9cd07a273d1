package com.dornemex.abi.etl.batch.config;

/**
 * 过滤表达式树节点基类
 * <p>
 * 统一的逻辑表达式设计，用于构建 SQL 风格的复杂过滤条件。
 * 表达式树支持无限层级的嵌套 AND/OR/NOT 逻辑组合。
 * </p>
 *
 * <p>设计原则：</p>
 * <ul>
 *   <li><b>统一抽象</b>：所有逻辑分支和比较操作使用同一套节点类型</li>
 *   <li><b>树形结构</b>：通过递归树结构支持无限层级嵌套逻辑（AND/OR/NOT）</li>
 *   <li><b>可遍历性</b>：提供 {@link #accept} 访问者模式遍历方法</li>
 *   <li><b>可打印性</b>：实现 {@link #toString()} 便于调试</li>
 * </ul>
 */
public abstract class FilterNode {

    /**
     * 接受访问者
     *
     * @param visitor 访问者实例
     * @param <T>     返回值类型
     * @return 访问结果
     */
    public abstract <T> T accept(FilterNodeVisitor<T> visitor);

    /**
     * 将表达式树转换为可读的 SQL 风格字符串（用于调试和序列化）
     *
     * @return 表达式字符串，如 "(a = '1' AND b > 3)"
     */
    public abstract String toExpression();

    @Override
    public String toString() {
        // Subclasses override only toExpression. Logs show the expression form, such as "(a EQUAL
        // 1 AND b GREATER_THAN 3)".
        return toExpression();
    }
}
