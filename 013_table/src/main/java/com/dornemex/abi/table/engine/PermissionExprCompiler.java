/*
 * Turns a permission expression tree into the condition text of a SQL WHERE clause and,
 * separately, collects the field IDs that the tree hides from results. compile walks the tree
 * depth-first through compileNode, which sends GROUP nodes to compileGroup and operator-bearing
 * LEAF or ROW_RULE nodes to compileRowRule. compileRowRule resolves the value, from the caller's
 * UserContext via resolveSystemParam when the rule names a system variable, and hands it to
 * formatValue, which quotes it with escapeSqlValue. Any node that yields no condition returns an
 * empty string, and groups drop such parts before joining. The class holds no state, so one
 * instance can serve many calls.
 */
package com.dornemex.abi.table.engine;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.etl.batch.util.CompareOperatorMapper;
import com.dornemex.abi.table.exception.PermissionCompileException;
import com.dornemex.abi.table.model.ExprNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 权限表达式编译器 —— 将 ExprNode 权限树编译为 SQL WHERE 条件子句。
 * <p>
 * 编译规则：
 * <ul>
 *   <li>GROUP 节点：logicType=1 或 OR → 子节点用 OR 连接并加括号；其他 → 子节点用 AND 连接</li>
 *   <li>ROW_RULE 叶子节点：{@code "字段ID" 运算符 值}，SYSTEM_PARAM 从 UserContext 取值，CONST/FIXED 直接使用</li>
 *   <li>COL_RULE 节点：排除 SELECT 列表（不产生 SQL 条件）</li>
 *   <li>空子节点的 GROUP：返回空字符串</li>
 * </ul>
 * <p>
 * 输出约束：
 * <ul>
 *   <li>不包含 WHERE 关键字前缀</li>
 *   <li>不包含 SELECT 相关语句</li>
 *   <li>字段名用双引号包裹并转义特殊字符</li>
 *   <li>sqlValue 使用单引号包裹，单引号转义为两个单引号</li>
 * </ul>
 */
public class PermissionExprCompiler {

    /**
     * 编译权限表达式树为 SQL WHERE 条件子句。
     *
     * @param rootNode    权限表达式树根节点
     * @param userContext 用户上下文（提供系统参数值）
     * @return SQL WHERE 条件子句（不含 WHERE 关键字，不含 SELECT）
     */
    public String compile(ExprNode rootNode, UserContext userContext) {
        // A missing tree means no restriction, and this check runs before the context check, so a
        // null root with a null context still returns an empty string.
        if (rootNode == null) {
            return "";
        }
        if (userContext == null) {
            throw new IllegalArgumentException("userContext must not be null");
        }
        String result = compileNode(rootNode, userContext);
        // The null guard and trim make the public result a plain, possibly empty, condition
        // string.
        return result == null ? "" : result.trim();
    }

    /**
     * 提取被隐藏列的字段 ID 集合，供执行引擎在结果集中排除这些字段。
     * <p>
     * 不参与 SQL 条件编译，仅用于结果集后处理。
     *
     * @param rootNode 权限表达式树根节点
     * @return 被隐藏列的字段 ID 集合（不重复）
     */
    public Set<String> extractHiddenFieldIds(ExprNode rootNode) {
        // A fresh set comes back on every call, empty rather than null for a missing tree, and
        // duplicate field IDs from several nodes collapse into one entry.
        Set<String> result = new HashSet<>();
        if (rootNode == null) {
            return result;
        }
        collectHiddenFields(rootNode, result);
        return result;
    }

    // ==================== 递归编译 ====================

    /**
     * 递归编译节点。
     *
     * @param node        当前节点
     * @param userContext 用户上下文
     * @return 编译后的 SQL 片段，若节点不产生条件则返回空字符串
     */
    String compileNode(ExprNode node, UserContext userContext) {
        if (node == null) {
            return "";
        }
        String nodeType = node.getNodeType();
        // Node types are matched case-sensitively, so a type such as "group" falls through to the
        // final empty return.
        if ("GROUP".equals(nodeType)) {
            return compileGroup(node, userContext);
        }
        if ("LEAF".equals(nodeType) || "ROW_RULE".equals(nodeType)) {
            // 无运算符的叶子节点 → 跳过
            String operator = node.getOperator();
            // A LEAF or ROW_RULE without an operator yields no condition here; a LEAF of that
            // shape is reported as a hidden column by collectHiddenFields instead.
            if (operator == null || operator.isEmpty()) {
                return "";
            }
            return compileRowRule(node, userContext);
        }
        // COL_RULE 及其他类型 → 不参与 SQL 条件
        return "";
    }

    /**
     * 编译 GROUP 节点。
     * <p>
     * logicType=1 或 OR → OR 连接，其他 → AND 连接。
     * 空组 → 返回空字符串。
     * 多子节点的 OR 组用括号包裹。
     */
    String compileGroup(ExprNode node, UserContext userContext) {
        List<ExprNode> children = node.getChildren();
        // A group without children adds nothing, which lets the parent drop it instead of emitting
        // empty parentheses.
        if (children == null || children.isEmpty()) {
            return "";
        }

        String logicType = node.getLogicType();
        List<String> parts = new ArrayList<>();
        for (ExprNode child : children) {
            // Children compile recursively and empty results are dropped, so children [COL_RULE, a
            // = 1] leave a single part.
            String childSql = compileNode(child, userContext);
            if (childSql != null && !childSql.isEmpty()) {
                parts.add(childSql);
            }
        }

        if (parts.isEmpty()) {
            return "";
        }

        // 单子节点无需括号包裹
        if (parts.size() == 1) {
            // With one surviving part the logic type does not matter, so the part is returned
            // unwrapped whatever logicType says.
            return parts.get(0);
        }

        // Only the exact strings "1" and "OR" select OR; null, "0", "AND" or any other value joins
        // with AND.
        boolean isOr = "1".equals(logicType) || "OR".equals(logicType);
        String separator = isOr ? " OR " : " AND ";

        String joined = join(parts, separator);
        if (isOr) {
            // Two or more OR parts are parenthesised, e.g. "a" = 'x' and "b" = 'y' become ("a" =
            // 'x' OR "b" = 'y'); AND parts are returned without parentheses.
            return "(" + joined + ")";
        }
        return joined;
    }

    /**
     * 编译 ROW_RULE 叶子节点。
     * <p>
     * 格式：{@code "字段ID" 运算符 值}
     * <ul>
     *   <li>IS NULL / IS NOT NULL：无值部分</li>
     *   <li>IN / NOT IN：多值用逗号+空格分隔并包裹括号；IN 空集合 → IN (NULL)，NOT IN 空集合 → 1 = 1</li>
     *   <li>SYSTEM_PARAM：从 UserContext 获取系统参数值，不存在则抛 PermissionCompileException</li>
     *   <li>其余运算符：单值</li>
     * </ul>
     */
    String compileRowRule(ExprNode node, UserContext userContext) {
        String fieldId = node.getFieldId();
        String matchOperator = node.getOperator();
        String valueSource = node.getValueMode();
        String value = node.getValue();

        // Without a field ID there is nothing to compare, so the rule is skipped rather than
        // failing.
        if (fieldId == null || fieldId.isEmpty()) {
            return "";
        }
        if (matchOperator == null || matchOperator.isEmpty()) {
            return "";
        }

        // From here on only the mapped operator is tested, against the literal strings IS NULL, IS
        // NOT NULL, IN and NOT IN.
        String sqlOperator = CompareOperatorMapper.toSqlOperator(matchOperator);
        String quotedField = escapeIdentifier(fieldId);

        // IS NULL / IS NOT NULL 不需要值
        if ("IS NULL".equals(sqlOperator)) {
            // Both null checks return before the value source is read, so they need no value and
            // never fail on an unknown valueSource.
            return quotedField + " IS NULL";
        }
        if ("IS NOT NULL".equals(sqlOperator)) {
            return quotedField + " IS NOT NULL";
        }

        // 解析值
        Object resolvedValue;
        // System variables come from the user context and may be a Collection, which the IN and
        // NOT IN handling below expands.
        if ("SYSTEM_VAR".equals(valueSource) || "SYSTEM_PARAM".equals(valueSource)) {
            resolvedValue = resolveSystemParam(value, userContext);
        } else if ("CONST".equals(valueSource) || "FIXED".equals(valueSource)) {
            // A CONST or FIXED value stays a single String, so with IN it becomes one literal,
            // e.g. value a,b gives IN ('a,b').
            resolvedValue = value;
        } else if ("MACRO_VAR".equals(valueSource) || "EXPRESSION".equals(valueSource)) {
            // 宏变量/表达式 → 直接输出原始值
            return quotedField + " " + sqlOperator + " " + value;
        } else {
            // Any other value source, null included, stops compilation with
            // PermissionCompileException rather than emitting a partial condition.
            throw new PermissionCompileException("Unsupported valueSource: " + valueSource);
        }

        // NOT IN 空集合 → 恒真条件
        if ("NOT IN".equals(sqlOperator) && resolvedValue instanceof Collection
                && ((Collection<?>) resolvedValue).isEmpty()) {
            // An empty exclusion list excludes nothing, so the rule becomes a condition that
            // always holds.
            return "1 = 1";
        }

        // 格式化值为 SQL（含运算符格式化）
        return quotedField + " " + formatValue(resolvedValue, sqlOperator);
    }

    /**
     * 从 UserContext 获取系统参数值。
     *
     * @param paramName    系统参数名称（对应 SystemVarType 枚举名）
     * @param userContext  用户上下文
     * @return 系统参数值
     * @throws PermissionCompileException 为空或参数不存在时
     */
    Object resolveSystemParam(String paramName, UserContext userContext) {
        if (paramName == null || paramName.isEmpty()) {
            throw new PermissionCompileException("System parameter name is empty");
        }
        SystemVarType varType;
        try {
            // The name must match a SystemVarType constant exactly, case included; a mismatch is
            // rethrown as PermissionCompileException with the original as cause.
            varType = SystemVarType.valueOf(paramName);
        } catch (IllegalArgumentException e) {
            throw new PermissionCompileException("Unknown system variable: " + paramName, e);
        }
        Object val = userContext.getSystemVar(varType);
        // A known variable with no value in this user context also stops compilation instead of
        // comparing against null.
        if (val == null) {
            throw new PermissionCompileException("Missing system variable: " + paramName);
        }
        return val;
    }

    // ==================== 格式化 ====================

    /**
     * 将值和运算符格式化为 SQL 片段。
     */
    String formatValue(Object value, String sqlOperator) {
        // A null value, reachable when a CONST value is null, is written unquoted, e.g. operator =
        // gives = NULL.
        if (value == null) {
            return sqlOperator + " NULL";
        }

        // IN / NOT IN 多值
        if ("IN".equals(sqlOperator) || "NOT IN".equals(sqlOperator)) {
            if (value instanceof Collection) {
                Collection<?> coll = (Collection<?>) value;
                if (coll.isEmpty()) {
                    // An empty IN list becomes IN (NULL), which matches no row; compileRowRule has
                    // already turned an empty NOT IN into 1 = 1.
                    return "IN (NULL)";
                }
                StringBuilder sb = new StringBuilder(sqlOperator + " (");
                boolean first = true;
                for (Object item : coll) {
                    if (!first) {
                        sb.append(", ");
                    }
                    // Items are quoted one by one and a null item becomes an empty literal, e.g.
                    // [a, null, o'b] gives IN ('a', '', 'o''b').
                    sb.append(escapeSqlValue(item != null ? item.toString() : ""));
                    first = false;
                }
                sb.append(")");
                return sb.toString();
            }
            // 非集合值 → 单值包裹括号
            return sqlOperator + " (" + escapeSqlValue(value.toString()) + ")";
        }

        // 默认单值
        String sqlValue = escapeSqlValue(value.toString());
        // Every other operator takes one quoted literal, e.g. operator >= with value 10 gives >=
        // '10'.
        return sqlOperator + " " + sqlValue;
    }

    // ==================== 转义 ====================

    /**
     * 转义 SQL 标识符（字段名）：用双引号包裹。
     * <p>
     * 转义规则：字段名中的双引号 {@code "} 转义为 {@code ""}（两个双引号），
     * 字段名用双引号包裹。
     *
     * @param identifier 原始字段名
     * @return 转义后的字段名
     */
    public static String escapeIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            // Null or empty names come back unchanged and unquoted; compileRowRule checks the
            // field ID first, so it never passes one.
            return identifier;
        }
        // Embedded double quotes are doubled before wrapping, e.g. a"b becomes "a""b", so the
        // quote is read as part of the name.
        String escaped = identifier.replace("\"", "\"\"");
        return "\"" + escaped + "\"";
    }

    /**
     * 转义 SQL 值：用单引号包裹。
     * <p>
     * 值中的单引号 {@code '} 转义为 {@code ''}（两个单引号）。
     *
     * @param value 原始字段值
     * @return 转义后的 SQL 值
     */
    public static String escapeSqlValue(String value) {
        if (value == null) {
            // null 值返回空单引号
            return "''";
        }
        // Single quotes are doubled before wrapping, e.g. o'b becomes 'o''b', so the quote stays
        // inside the literal.
        String escaped = value.replace("'", "''");
        return "'" + escaped + "'";
    }

    // ==================== 内部方法 ====================

    /**
     * 递归收集被隐藏列的字段 ID。
     */
    private void collectHiddenFields(ExprNode node, Set<String> result) {
        if (node == null) {
            return;
        }
        String nodeType = node.getNodeType();
        // COL_RULE 节点或 LEAF 节点无 operator 时，其 fieldId 视为被隐藏列
        boolean isColRule = "COL_RULE".equals(nodeType);
        // Only LEAF nodes count here: a ROW_RULE without an operator is skipped by compileNode but
        // is not reported as hidden.
        boolean isColLeaf = "LEAF".equals(nodeType) && node.getFieldId() != null
                && !node.getFieldId().isEmpty()
                && (node.getOperator() == null || node.getOperator().isEmpty());

        if (isColRule || isColLeaf) {
            // A COL_RULE node is added even with a null or empty field ID, since only the LEAF
            // check tests the field ID.
            result.add(node.getFieldId());
        }

        // Recursion continues below every node, not only groups, so hidden columns nested under
        // any node type are collected.
        if (node.getChildren() != null) {
            for (ExprNode child : node.getChildren()) {
                collectHiddenFields(child, result);
            }
        }
    }

    /**
     * 将字符串列表用指定分隔符连接。
     */
    private String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes only between parts, so one part gets none and an empty list gives
            // an empty string.
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
