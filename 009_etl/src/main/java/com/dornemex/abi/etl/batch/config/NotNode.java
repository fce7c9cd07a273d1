/*
 * A logical NOT over exactly one required child. It is immutable and dispatches to visitNot.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.Objects;

/**
 * 逻辑非节点
 * <p>
 * 表示对子节点的逻辑取反。
 * </p>
 */
public final class NotNode extends FilterNode {

    private final FilterNode child;

    public NotNode(FilterNode child) {
        this.child = Objects.requireNonNull(child, "child 不能为 null");
    }

    public FilterNode getChild() {
        return child;
    }

    @Override
    public <T> T accept(FilterNodeVisitor<T> visitor) {
        return visitor.visitNot(this);
    }

    @Override
    public String toExpression() {
        // Always wraps the child in parentheses, giving, for example, "NOT (a = 1)".
        return "NOT (" + child.toExpression() + ")";
    }
}
