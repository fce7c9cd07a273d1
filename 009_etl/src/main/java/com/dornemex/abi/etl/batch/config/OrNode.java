/*
 * An immutable logical OR over two or more child nodes in list order. It dispatches to visitOr and
 * prints the children joined by OR inside parentheses.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 逻辑或节点
 * <p>
 * 表示多个子节点之间的逻辑或关系，任一子节点为真即可。
 * </p>
 */
public final class OrNode extends FilterNode {

    private final List<FilterNode> children;

    public OrNode(List<FilterNode> children) {
        Objects.requireNonNull(children, "children 不能为 null");
        // A single alternative is rejected. FilterConfig only builds an OrNode when there are at
        // least two AND groups.
        if (children.size() < 2) {
            throw new IllegalArgumentException("OrNode 至少需要 2 个子节点");
        }
        // The copy and wrap keep the node fixed even if the caller's list changes later.
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    public List<FilterNode> getChildren() {
        return children;
    }

    @Override
    public <T> T accept(FilterNodeVisitor<T> visitor) {
        return visitor.visitOr(this);
    }

    @Override
    public String toExpression() {
        // Mixed nesting stays explicit. For example, an OR of (a = 1 AND b = 2) and c = 3 prints
        // "((a = 1 AND b = 2) OR c = 3)".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            sb.append(children.get(i).toExpression());
        }
        sb.append(")");
        return sb.toString();
    }
}
