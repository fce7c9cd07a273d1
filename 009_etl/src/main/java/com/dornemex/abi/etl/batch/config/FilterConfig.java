package com.dornemex.abi.etl.batch.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级过滤配置类
 * 支持 SQL 风格的嵌套逻辑表达式（AND、OR、NOT）
 * <p>
 * 内部使用 FilterNode 表达式树结构。
 * </p>
 *
 * <p>示例 JSON 格式：</p>
 * <pre>
 * {
 *   "filterItems": [
 *     { "field": "status", "operator": "=", "value": "ACTIVE" }
 *   ]
 * }
 * </pre>
 */
public class FilterConfig {

    /** 表达式树的根节点 */
    private FilterNode root;

    /** 私有构造函数，使用工厂方法创建实例 */
    private FilterConfig(FilterNode root) {
        // Used only by of(). A null root means no filter, the same as the no-argument constructor.
        this.root = root;
    }

    /** 无参构造函数，创建空过滤配置 */
    public FilterConfig() {
        this.root = null;
    }

    /**
     * 从 FilterItem 列表构造 FilterConfig
     *
     * @param filterItems 过滤项列表
     */
    public FilterConfig(List<FilterItem> filterItems) {
        // The items are converted at once and not kept. getFilterItems rebuilds a list from the
        // tree.
        this.root = convertItemsToNode(filterItems);
    }

    /**
     * 工厂方法：从表达式树根节点构造 FilterConfig
     *
     * @param root 表达式树根节点，可为 null（等同于无过滤）
     * @return FilterConfig 实例
     */
    public static FilterConfig of(FilterNode root) {
        return new FilterConfig(root);
    }

    /**
     * 获取表达式树根节点
     *
     * @return 表达式树根节点，可能为 null
     */
    public FilterNode getRoot() {
        return root;
    }

    /**
     * 判断过滤配置是否为空（无任何过滤条件）
     *
     * @return root 为 null 时返回 true
     */
    public boolean isEmpty() {
        return root == null;
    }

    /**
     * 接收 FilterItem 列表并转换为 AND/OR 连接的表达式树
     *
     * @param filterItems 过滤项列表
     */
    public void setFilterItems(List<FilterItem> filterItems) {
        this.root = convertItemsToNode(filterItems);
    }

    /**
     * 从内部树结构还原 FilterItem 列表
     *
     * @return FilterItem 列表，树为空时返回 null
     */
    public List<FilterItem> getFilterItems() {
        // An empty config returns null, not an empty list.
        if (root == null) {
            return null;
        }
        return extractFilterItems(root);
    }

    @Override
    public String toString() {
        return root == null ? "FilterConfig{empty}" : "FilterConfig{" + root.toExpression() + "}";
    }

    // ==================== 内部转换逻辑 ====================

    /**
     * 将 FilterItem 列表转换为表达式树
     * <p>
     * 连接符号语义：
     * <ul>
     *   <li>"AND" → AndNode（逻辑与）</li>
     *   <li>"OR"  → OrNode（逻辑或）</li>
     * </ul>
     * 转换规则通过扫描 logicalOperator 切分为多个 AND 段，再以 OR 连接各段。
     * </p>
     */
    private static FilterNode convertItemsToNode(List<FilterItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // A single item becomes a bare CompareNode, because AndNode and OrNode need at least two
        // children.
        if (items.size() == 1) {
            return itemToCompareNode(items.get(0));
        }

        // 按 logicalOperator 将列表切分为多个 AND 段
        List<List<FilterItem>> andGroups = new java.util.ArrayList<>();
        List<FilterItem> currentGroup = new java.util.ArrayList<>();
        // The first item's logicalOperator is never read, so the first item always starts the
        // first group.
        currentGroup.add(items.get(0));

        for (int i = 1; i < items.size(); i++) {
            FilterItem item = items.get(i);
            String logOp = item.getLogicalOperator();
            // Only "OR", in any case, starts a new group. Null, "AND" or any other text joins the
            // current group, so AND binds tighter than OR. For example, a, b(AND), c(OR), d(AND)
            // becomes (a AND b) OR (c AND d).
            if ("OR".equalsIgnoreCase(logOp)) {
                andGroups.add(currentGroup);
                currentGroup = new java.util.ArrayList<>();
            }
            // "AND" 或 null / 其他值 → 同一组
            currentGroup.add(item);
        }
        andGroups.add(currentGroup);

        // 单组：所有条件用 AND 连接
        if (andGroups.size() == 1) {
            List<FilterItem> group = andGroups.get(0);
            if (group.size() == 1) {
                return itemToCompareNode(group.get(0));
            }
            List<FilterNode> children = new java.util.ArrayList<>();
            for (FilterItem item : group) {
                children.add(itemToCompareNode(item));
            }
            return new AndNode(children);
        }

        // 多组：各组用 AND，组间用 OR
        List<FilterNode> orChildren = new java.util.ArrayList<>();
        for (List<FilterItem> group : andGroups) {
            // One-item groups go in as a bare CompareNode to satisfy AndNode's two-child minimum.
            if (group.size() == 1) {
                orChildren.add(itemToCompareNode(group.get(0)));
            } else {
                List<FilterNode> andChildren = new java.util.ArrayList<>();
                for (FilterItem item : group) {
                    andChildren.add(itemToCompareNode(item));
                }
                orChildren.add(new AndNode(andChildren));
            }
        }
        // There are at least two groups here, so OrNode's two-child minimum holds.
        return new OrNode(orChildren);
    }

    /**
     * 将 FilterItem 转换为 CompareNode
     */
    private static CompareNode itemToCompareNode(FilterItem item) {
        // mapOperator never returns null. A null field makes CompareNode throw
        // NullPointerException.
        return new CompareNode(item.getField(), mapOperator(item.getOperator()), item.getValue());
    }

    /**
     * 将操作符字符串映射为 FilterNode 内部操作符名
     */
    private static String mapOperator(String op) {
        // A null operator means EQUAL. Unknown operators pass through trimmed, so " LIKE " becomes
        // "LIKE". Items read back from getFilterItems carry the mapped names, such as "EQUAL", not
        // "=".
        if (op == null) return "EQUAL";
        switch (op.trim()) {
            case "=":  case "==": return "EQUAL";
            case "!=": case "<>": return "NOT_EQUAL";
            case ">":  return "GREATER_THAN";
            case ">=": return "GREATER_THAN_OR_EQUAL";
            case "<":  return "LESS_THAN";
            case "<=": return "LESS_THAN_OR_EQUAL";
            default:   return op.trim();
        }
    }

    /**
     * 从 FilterNode 还原 FilterItem 列表
     */
    private static List<FilterItem> extractFilterItems(FilterNode node) {
        List<FilterItem> items = new java.util.ArrayList<>();
        extractFilterItemsRecursive(node, items, null);
        // An empty result is returned as null, matching the null returned for an empty root.
        return items.isEmpty() ? null : items;
    }

    private static void extractFilterItemsRecursive(FilterNode node, List<FilterItem> items, String logicalOp) {
        if (node instanceof CompareNode) {
            CompareNode cn = (CompareNode) node;
            items.add(new FilterItem(cn.getField(), cn.getOperator(), cn.getValue(), logicalOp));
        } else if (node instanceof AndNode) {
            // AND is spread over any nested OR, so the list reads as OR of AND groups. The first
            // item inherits the connector passed in from the parent. For example, (a AND b) OR c
            // yields a(null), b(AND), c(OR), which converts back to the same tree.
            List<List<CompareNode>> groups = toAndGroups(node);
            for (int g = 0; g < groups.size(); g++) {
                List<CompareNode> group = groups.get(g);
                for (int j = 0; j < group.size(); j++) {
                    CompareNode cn = group.get(j);
                    String op = j > 0 ? "AND" : (g == 0 ? logicalOp : "OR");
                    items.add(new FilterItem(cn.getField(), cn.getOperator(), cn.getValue(), op));
                }
            }
        } else if (node instanceof OrNode) {
            List<FilterNode> children = ((OrNode) node).getChildren();
            for (int i = 0; i < children.size(); i++) {
                extractFilterItemsRecursive(children.get(i), items, i == 0 ? logicalOp : "OR");
            }
        }
    }

    private static List<List<CompareNode>> toAndGroups(FilterNode node) {
        List<List<CompareNode>> groups = new ArrayList<>();
        if (node instanceof CompareNode) {
            List<CompareNode> single = new ArrayList<>();
            single.add((CompareNode) node);
            groups.add(single);
        } else if (node instanceof AndNode) {
            groups.add(new ArrayList<>());
            for (FilterNode child : ((AndNode) node).getChildren()) {
                List<List<CompareNode>> childGroups = toAndGroups(child);
                if (childGroups.isEmpty()) {
                    continue;
                }
                List<List<CompareNode>> next = new ArrayList<>();
                for (List<CompareNode> left : groups) {
                    for (List<CompareNode> right : childGroups) {
                        List<CompareNode> combined = new ArrayList<>(left);
                        combined.addAll(right);
                        next.add(combined);
                    }
                }
                groups = next;
            }
        } else if (node instanceof OrNode) {
            for (FilterNode child : ((OrNode) node).getChildren()) {
                groups.addAll(toAndGroups(child));
            }
        }
        return groups;
    }

    /**
     * 过滤项类
     * 表示单个字段的过滤条件
     */
    public static class FilterItem {
        /** 字段名 */
        private String field;
        
        /** 比较操作符，如 =, !=, >, >=, <, <= */
        private String operator;
        
        /** 比较值 */
        private Object value;
        
        /**
         * 与前一项连接的逻辑操作符（第一项为 null）
         * 取值："AND" 或 "OR"
         * 解析规则：
         * - 所有项用 "AND" → 全部 AND 连接
         * - 所有项用 "OR"  → 全部 OR 连接
         * - 混合 → 先 AND 分组，后续组间 OR 拼接
         */
        private String logicalOperator;
        
        // 默认构造函数
        public FilterItem() {
        }
        
        // 便捷构造函数
        public FilterItem(String field, String operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.logicalOperator = null;
        }
        
        public FilterItem(String field, String operator, Object value, String logicalOperator) {
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.logicalOperator = logicalOperator;
        }
        
        // Getters and Setters (JavaBean 风格)
        public String getField() {
            return field;
        }
        
        public void setField(String field) {
            this.field = field;
        }
        
        public String getOperator() {
            return operator;
        }
        
        public void setOperator(String operator) {
            this.operator = operator;
        }
        
        public Object getValue() {
            return value;
        }
        
        public void setValue(Object value) {
            this.value = value;
        }
        
        public String getLogicalOperator() {
            return logicalOperator;
        }
        
        public void setLogicalOperator(String logicalOperator) {
            this.logicalOperator = logicalOperator;
        }
    }
}
