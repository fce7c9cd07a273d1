/*
 * An immutable logical AND over two or more child filter nodes, taken in list order. Visitors
 * receive it through visitAnd. toExpression joins the children's expressions with AND inside one
 * pair of parentheses.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 逻辑与节点
 * <p>
 * 表示多个子节点之间的逻辑与关系，所有子节点必须为真。
 * </p>
 */
public final class AndNode extends FilterNode {

    private final List<FilterNode> children;

    public AndNode(List<FilterNode> children) {
        Objects.requireNonNull(children, "children 不能为 null");
        // Zero or one child is rejected. FilterConfig uses a lone CompareNode in that case
        // instead.
        if (children.size() < 2) {
            throw new IllegalArgumentException("AndNode 至少需要 2 个子节点");
        }
        // The list is copied and then wrapped, so later changes to the caller's list don't reach
        // the node, and getChildren cannot be modified.
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    public List<FilterNode> getChildren() {
        return children;
    }

    @Override
    public <T> T accept(FilterNodeVisitor<T> visitor) {
        return visitor.visitAnd(this);
    }

    @Override
    public String toExpression() {
        // With children a = 1 and b > 3, the result is "(a = 1 AND b > 3)".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(children.get(i).toExpression());
        }
        sb.append(")");
        return sb.toString();
    }
}
