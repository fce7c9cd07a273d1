package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.data.model.runtime.CompareFilter;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.LogicalFilter;
import com.dornemex.abi.etl.batch.config.AndNode;
import com.dornemex.abi.etl.batch.config.CompareNode;
import com.dornemex.abi.etl.batch.config.FilterNode;
import com.dornemex.abi.etl.batch.config.NotNode;
import com.dornemex.abi.etl.batch.config.OrNode;
import com.dornemex.abi.util.JsonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过滤节点转换器
 * <p>
 * 将 IRuntimeFilter（LogicalFilter/CompareFilter）树结构
 * 转换为 ETL 模块的 FilterNode（AndNode/OrNode/CompareNode）树结构。
 * </p>
 *
 * <h3>转换映射：</h3>
 * <ul>
 *   <li>{@link CompareFilter} -> {@link CompareNode}（fieldName -> field, compareOp.name() -> operator, value -> RuntimeComparedValue/ComparedValue）</li>
 *   <li>{@link LogicalFilter} -> {@link AndNode} / {@link OrNode}（递归转换 left/right 子节点）</li>
 *   <li>null 输入返回 null（表示无过滤条件）</li>
 *   <li>空子节点的 LogicalFilter 返回另一侧子节点（单侧优化；OR 中非空子过滤器转换为 null 时返回 null）</li>
 *   <li>两侧均为空的 LogicalFilter 返回 null</li>
 *   <li>不支持的 IRuntimeFilter 类型: log.error + throw IllegalArgumentException</li>
 * </ul>
 *
 * @see FilterNode
 * @see IRuntimeFilter
 * @see LogicalFilter
 * @see CompareFilter
 */
public class FilterNodeConverter {

    private static final Logger LOG = LoggerFactory.getLogger(FilterNodeConverter.class);

    /**
     * 将 IRuntimeFilter 转换为 FilterNode 树
     * <p>
     * 对 CompareFilter 的字段类型（日期时间等）无额外处理；
     * 时间字段毫秒/秒规范化请使用 {@link #convertToFilterNode(IRuntimeFilter, Map)}。
     * </p>
     *
     * @param runtimeFilter 运行时过滤器，可为 null
     * @return 对应的 FilterNode 树，null 输入返回 null
     * @throws IllegalArgumentException 当 IRuntimeFilter 子类型不受支持时抛出
     */
    public static FilterNode convertToFilterNode(IRuntimeFilter runtimeFilter) {
        // A null type map means no DATETIME normalization.
        return convertToFilterNode(runtimeFilter, null);
    }

    /**
     * 将 IRuntimeFilter 转换为 FilterNode 树，并在需要时对 DATETIME 字段的数值字面量做毫秒/秒规范化。
     * <p>
     * 仅对 {@link CompareFilter} 且字段在 fieldTypeMap 中为 DATETIME 的值做规范化；
     * 其它 CompareFilter 保持原值。时间字面量为纯数值（10 位秒或 13 位毫秒）时转为 {@link Timestamp}。
     * </p>
     *
     * @param runtimeFilter 运行时过滤器，可为 null
     * @param fieldTypeMap 字段名到类型的映射，用于识别 DATETIME 字段；可为 null 表示不做规范化
     * @return 对应的 FilterNode 树，null 输入返回 null
     * @throws IllegalArgumentException 当 IRuntimeFilter 子类型不受支持，或 Variable 模式且 RuntimeComparedValue 未解析时抛出
     */
    public static FilterNode convertToFilterNode(IRuntimeFilter runtimeFilter, Map<String, DesigningDataType> fieldTypeMap) {
        if (runtimeFilter == null) {
            return null;
        }

        if (runtimeFilter instanceof LogicalFilter) {
            return convertLogicalFilter((LogicalFilter) runtimeFilter, fieldTypeMap);
        }

        if (runtimeFilter instanceof CompareFilter) {
            return convertCompareFilter((CompareFilter) runtimeFilter, fieldTypeMap);
        }

        // 不支持的类型：log.error + throw IllegalArgumentException
        String typeName = runtimeFilter.getClass().getName();
        // An unknown type throws instead of being dropped, because dropping a condition would
        // change which rows the filter keeps.
        LOG.error("[FilterNodeConverter] 不支持的 IRuntimeFilter 类型: {}，过滤条件将被丢失", typeName);
        throw new IllegalArgumentException("Unsupported IRuntimeFilter type: " + typeName);
    }

    /**
     * 转换 LogicalFilter
     * <p>
     * 递归调用 convertToFilterNode() 转换 left/right 子节点。
     * 空子节点处理：
     * <ul>
     *   <li>left 或 right 中任一为 null，直接返回另一侧子节点（OR 中非空子过滤器转换为 null 时返回 null）</li>
     *   <li>两侧均为 null 返回 null</li>
     *   <li>LogicOp.OR -> OrNode，默认（AND） -> AndNode</li>
     * </ul>
     * </p>
     *
     * @param logicalFilter 逻辑复合过滤器
     * @param fieldTypeMap 字段名到类型的映射，透传给子节点转换；可为 null
     * @return 对应的 FilterNode 树
     */
    private static FilterNode convertLogicalFilter(LogicalFilter logicalFilter, Map<String, DesigningDataType> fieldTypeMap) {
        // Both children are converted first, so a child that converts to null (skipped comparison,
        // failed date range) collapses here.
        FilterNode left = convertToFilterNode(logicalFilter.getLeft(), fieldTypeMap);
        FilterNode right = convertToFilterNode(logicalFilter.getRight(), fieldTypeMap);

        // 空子节点优化：两侧均空返回 null
        if (left == null && right == null) {
            return null;
        }

        // OR 中非空子过滤器转换为 null（无限制）时，整个 OR 无限制
        if (logicalFilter.getOp() == FilterItem.LogicOp.OR
                && ((left == null && logicalFilter.getLeft() != null)
                        || (right == null && logicalFilter.getRight() != null))) {
            return null;
        }

        // 仅一侧非空时，直接返回非空侧（跳过 AndNode/OrNode 包装）
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }

        // 两侧均非空，根据 LogicOp 创建 OrNode 或 AndNode
        List<FilterNode> children = Arrays.asList(left, right);
        // Any op other than OR, including null, becomes AND.
        if (logicalFilter.getOp() == FilterItem.LogicOp.OR) {
            return new OrNode(children);
        }
        // LogicOp.AND 或默认情况
        return new AndNode(children);
    }

    /**
     * 转换 CompareFilter
     * <p>
     * 映射字段：
     * <ul>
     *   <li>fieldName -> CompareNode.field</li>
     *   <li>compareOp.name() -> CompareNode.operator</li>
     *   <li>value -> CompareNode.value（变量模式取 RuntimeComparedValue，否则取 ComparedValue）</li>
     * </ul>
     * </p>
     * <p>
     * RELATIVE_DATE_RANGE：
     * 将 RelativeDateRange 展开为 AndNode(GE start, LT end) 等价谓词。
     * </p>
     *
     * @param compareFilter 比较过滤器
     * @param fieldTypeMap 字段名到类型的映射，用于识别 DATETIME 字段并做毫秒/秒规范化；可为 null
     * @return CompareNode 或 AndNode（RELATIVE_DATE_RANGE 展开）
     */
    private static FilterNode convertCompareFilter(CompareFilter compareFilter, Map<String, DesigningDataType> fieldTypeMap) {
        String field = compareFilter.getFieldName();
        FilterItem.CompareOp compareOp = compareFilter.getCompareOp();
        Object value = compareFilter.getComparedValue();

        // 字段或操作符为 null，记录 WARN 日志并跳过该节点
        if (field == null || compareOp == null) {
            LOG.warn("[FilterNodeConverter] CompareFilter 字段或操作符为 null，跳过");
            return null;
        }

        // Variable 模式：RuntimeComparedValue 必须已解析，未解析时抛出异常
        if (compareFilter.getValueMode() == ValueMode.SystemVar
                || compareFilter.getValueMode() == ValueMode.MacroVar) {
            Object runtimeValue = compareFilter.getRuntimeComparedValue();
            if (runtimeValue == null) {
                LOG.error("[FilterNodeConverter] Variable 模式但运行时值未解析，字段: {}", field);
                throw new IllegalArgumentException("Unresolved runtime filter value for field: " + field);
            }
            value = runtimeValue;
        }

        // Fixed 模式：使用 ComparedValue；Variable 模式：使用已解析的 RuntimeComparedValue

        // RELATIVE_DATE_RANGE：展开为 AndNode(GE start, LT end)
        if (compareOp == FilterItem.CompareOp.RELATIVE_DATE_RANGE) {
            return expandRelativeDateRange(field, value);
        }

        // IN conversion runs first. Once the value is a List, its toString is not numeric, so IN
        // values on a DATETIME field are never turned into Timestamps.
        value = convertInValueIfNeeded(compareOp, value);
        value = convertDateTimeValueIfNeeded(field, value, fieldTypeMap);

        // The operator string is the enum constant's name, for example "NOT_IN".
        String operator = compareOp.name();
        return new CompareNode(field, operator, value);
    }

    /**
     * IN / NOT_IN 时将 JSON 数组字符串解析为 List
     *
     * @param compareOp 比较操作符
     * @param value 原始比较值
     * @return 若为 IN/NOT_IN 且值为 JSON 数组字符串则返回 List，否则返回原值
     */
    private static Object convertInValueIfNeeded(FilterItem.CompareOp compareOp, Object value) {
        if (compareOp != FilterItem.CompareOp.IN && compareOp != FilterItem.CompareOp.NOT_IN) {
            return value;
        }
        if (value == null) {
            return value;
        }
        // Values that are already a collection or an array are assumed to be in list form.
        if (value instanceof Collection || value instanceof Object[]) {
            return value;
        }
        String strValue = value.toString().trim();
        // Only bracketed text is parsed. For example, ["a","b"] becomes a two-item list, while a,b
        // is passed through unchanged.
        if (!strValue.startsWith("[") || !strValue.endsWith("]")) {
            return value;
        }
        try {
            List<String> items = JsonUtil.decodeFromStringToList(strValue, String.class);
            // A null parse result falls back to the original text.
            if (items == null) {
                return value;
            }
            return items;
        } catch (Exception e) {
            LOG.warn("[FilterNodeConverter] 解析 IN 值 JSON 数组失败: {}，原样使用", strValue);
            return value;
        }
    }

    /**
     * 对 DATETIME 字段的数值字面量做毫秒/秒规范化：10 位秒转为 Timestamp，13 位毫秒转为 Timestamp。
     *
     * @param field 字段名
     * @param value 原始比较值（可能为数字字符串或 Number）
     * @param fieldTypeMap 字段名到类型的映射；为 null 或字段非 DATETIME 时不转换
     * @return 若需转换则返回 {@link Timestamp}，否则返回原值
     */
    private static Object convertDateTimeValueIfNeeded(String field, Object value, Map<String, DesigningDataType> fieldTypeMap) {
        if (value == null || fieldTypeMap == null || field == null) {
            return value;
        }
        DesigningDataType fieldType = fieldTypeMap.get(field);
        // Only an exact DATETIME type is normalized; fields missing from the map are left alone.
        if (fieldType != DesigningDataType.DATETIME) {
            return value;
        }
        String strValue = value.toString().trim();
        if (!isNumericString(strValue)) {
            return value;
        }
        try {
            // More than 19 digits overflows long and throws NumberFormatException, which leaves
            // the value as is.
            long numValue = Long.parseLong(strValue);
            // 按位数区分：10 位为秒（Epoch Seconds），13 位为毫秒（Epoch Millis）
            int digitCount = strValue.charAt(0) == '-' ? strValue.length() - 1 : strValue.length();
            if (digitCount == 13) {
                return new Timestamp(numValue);
            }
            if (digitCount == 10) {
                return new Timestamp(numValue * 1000L);
            }
            // 其它位数保持原值
            return value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** 判断是否为纯数字字符串（含可选前导负号），用于识别 Epoch 时间戳 */
    private static boolean isNumericString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        int start = 0;
        if (str.charAt(0) == '-') {
            // A lone "-" is not a number.
            if (str.length() == 1) {
                return false;
            }
            start = 1;
        }
        for (int i = start; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 展开 RELATIVE_DATE_RANGE 为 AndNode(GE start, LT end)
     * <p>
     * 将相对日期范围（如"最近30天"）运行时解析为具体日期边界，
     * 生成等价的 AND 谓词节点。
     * </p>
     *
     * @param field 字段名
     * @param value RelativeDateRange 对象
     * @return AndNode 包含两个 CompareNode（GE start, LT end）；值为 null 或解析失败时返回 null
     */
    private static FilterNode expandRelativeDateRange(String field, Object value) {
        if (value == null) {
            LOG.warn("[FilterNodeConverter] RELATIVE_DATE_RANGE 但值为 null，字段: {}，跳过", field);
            return null;
        }

        try {
            // value 可能是 RelativeDateRange 或其子类
            RelativeDateRange relativeDateRange = (RelativeDateRange) value;
            RuntimeRelativeDateRange runtimeRange = new RuntimeRelativeDateRange(relativeDateRange);
            runtimeRange.parseRange();

            long startMillis = runtimeRange.getDateStart();
            long endMillis = runtimeRange.getDateEnd();

            // 展开为 AND(field >= start, field < end)
            CompareNode startNode = new CompareNode(field, "GREATER_THAN_OR_EQUAL", new java.sql.Timestamp(startMillis));
            CompareNode endNode = new CompareNode(field, "LESS_THAN", new java.sql.Timestamp(endMillis));

            return new AndNode(Arrays.asList(startNode, endNode));
        } catch (Exception e) {
            LOG.warn("[FilterNodeConverter] 展开 RelativeDateRange 失败，字段: {}，错误: {}", field, e.getMessage());
            // 解析失败时跳过该条件，避免整个转换失败
            return null;
        }
    }

    /**
     * 过滤条件分类结果，包含可下推节点和后过滤节点
     */
    public static class ClassifiedFilters {
        /** 可下推的过滤节点 */
        public final FilterNode pushdownNode;

        /** 无法下推、需后过滤的节点 */
        public final FilterNode postFilterNode;

        public ClassifiedFilters(FilterNode pushdownNode, FilterNode postFilterNode) {
            this.pushdownNode = pushdownNode;
            this.postFilterNode = postFilterNode;
        }
    }

    /**
     * 按排除字段分类：引用 nonPushdownFields 中字段的节点不下推。
     * null 和 OR 规则同 classifyFilterNode(node, pushdownFields)。
     */
    public static ClassifiedFilters classifyFilterNodeByExclusion(FilterNode node, Set<String> nonPushdownFields) {
        if (node == null) {
            return new ClassifiedFilters(null, null);
        }

        if (node instanceof CompareNode) {
            CompareNode cn = (CompareNode) node;
            // Inverse of classifyFilterNode. A non-null node whose field is checked here requires
            // a non-null nonPushdownFields.
            if (!nonPushdownFields.contains(cn.getField())) {
                return new ClassifiedFilters(node, null);
            }
            return new ClassifiedFilters(null, node);
        }

        // NOT moves as a unit. If any part of its child needs post-filtering, the whole negation
        // is post-filtered, because the negation of a split cannot be applied piecewise.
        if (node instanceof NotNode) {
            NotNode nn = (NotNode) node;
            ClassifiedFilters childResult = classifyFilterNodeByExclusion(nn.getChild(), nonPushdownFields);
            if (childResult.postFilterNode != null) {
                return new ClassifiedFilters(null, node);
            }
            return new ClassifiedFilters(node, null);
        }

        // OR is kept whole. Pushing only some of its branches would drop rows that the remaining
        // branches would have matched.
        if (node instanceof OrNode) {
            OrNode orNode = (OrNode) node;
            for (FilterNode child : orNode.getChildren()) {
                if (referencesFieldInSet(child, nonPushdownFields)) {
                    return new ClassifiedFilters(null, node);
                }
            }
            return new ClassifiedFilters(node, null);
        }

        // AND is the only node that can be split. Pushed part AND post part still equals the
        // original conjunction, and either part may be null.
        if (node instanceof AndNode) {
            AndNode andNode = (AndNode) node;
            List<FilterNode> pushdownChildren = new ArrayList<>();
            List<FilterNode> postChildren = new ArrayList<>();
            for (FilterNode child : andNode.getChildren()) {
                ClassifiedFilters childResult = classifyFilterNodeByExclusion(child, nonPushdownFields);
                if (childResult.pushdownNode != null) {
                    pushdownChildren.add(childResult.pushdownNode);
                }
                if (childResult.postFilterNode != null) {
                    postChildren.add(childResult.postFilterNode);
                }
            }
            FilterNode pushdownNode = toNodeOrNull(pushdownChildren);
            FilterNode postNode = toNodeOrNull(postChildren);
            return new ClassifiedFilters(pushdownNode, postNode);
        }

        // Unknown node types are never pushed down.
        return new ClassifiedFilters(null, node);
    }

    /**
     * 判断子树是否引用 fieldSet 中的字段。
     */
    private static boolean referencesFieldInSet(FilterNode node, Set<String> fieldSet) {
        if (node instanceof CompareNode) {
            return fieldSet.contains(((CompareNode) node).getField());
        }
        if (node instanceof NotNode) {
            return referencesFieldInSet(((NotNode) node).getChild(), fieldSet);
        }
        if (node instanceof AndNode) {
            for (FilterNode child : ((AndNode) node).getChildren()) {
                if (referencesFieldInSet(child, fieldSet)) {
                    return true;
                }
            }
            return false;
        }
        if (node instanceof OrNode) {
            for (FilterNode child : ((OrNode) node).getChildren()) {
                if (referencesFieldInSet(child, fieldSet)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 按可下推字段分类 FilterNode 树
     * <p>
     * 仅引用 pushdownFields 中字段的节点可下推，其余作为后过滤节点。
     * </p>
     *
     * @param node         过滤条件树根节点，可为 null
     * @param pushdownFields 可下推的字段名集合
     * @return 分类结果，包含可下推节点和不可下推节点
     */
    public static ClassifiedFilters classifyFilterNode(FilterNode node, Set<String> pushdownFields) {
        if (node == null) {
            return new ClassifiedFilters(null, null);
        }

        if (node instanceof CompareNode) {
            CompareNode cn = (CompareNode) node;
            // Fields missing from pushdownFields, including a null field, go to post-filtering.
            if (pushdownFields.contains(cn.getField())) {
                return new ClassifiedFilters(node, null);
            }
            return new ClassifiedFilters(null, node);
        }

        if (node instanceof NotNode) {
            NotNode nn = (NotNode) node;
            ClassifiedFilters childResult = classifyFilterNode(nn.getChild(), pushdownFields);
            if (childResult.postFilterNode != null) {
                return new ClassifiedFilters(null, node);
            }
            return new ClassifiedFilters(node, null);
        }

        if (node instanceof OrNode) {
            OrNode orNode = (OrNode) node;
            for (FilterNode child : orNode.getChildren()) {
                if (referencesNonPushdownField(child, pushdownFields)) {
                    return new ClassifiedFilters(null, node);
                }
            }
            return new ClassifiedFilters(node, null);
        }

        if (node instanceof AndNode) {
            AndNode andNode = (AndNode) node;
            List<FilterNode> pushdownChildren = new ArrayList<>();
            List<FilterNode> postChildren = new ArrayList<>();
            for (FilterNode child : andNode.getChildren()) {
                ClassifiedFilters childResult = classifyFilterNode(child, pushdownFields);
                if (childResult.pushdownNode != null) {
                    pushdownChildren.add(childResult.pushdownNode);
                }
                if (childResult.postFilterNode != null) {
                    postChildren.add(childResult.postFilterNode);
                }
            }
            FilterNode pushdownNode = toNodeOrNull(pushdownChildren);
            FilterNode postNode = toNodeOrNull(postChildren);
            return new ClassifiedFilters(pushdownNode, postNode);
        }

        return new ClassifiedFilters(null, node);
    }

    private static boolean referencesNonPushdownField(FilterNode node, Set<String> pushdownFields) {
        if (node instanceof CompareNode) {
            return !pushdownFields.contains(((CompareNode) node).getField());
        }
        if (node instanceof NotNode) {
            return referencesNonPushdownField(((NotNode) node).getChild(), pushdownFields);
        }
        if (node instanceof AndNode) {
            for (FilterNode child : ((AndNode) node).getChildren()) {
                if (referencesNonPushdownField(child, pushdownFields)) {
                    return true;
                }
            }
            return false;
        }
        if (node instanceof OrNode) {
            for (FilterNode child : ((OrNode) node).getChildren()) {
                if (referencesNonPushdownField(child, pushdownFields)) {
                    return true;
                }
            }
            return false;
        }
        // 未知类型：保守判定为 non-pushdown
        return true;
    }

    /**
     * 将过滤条件列表转换为 FilterNode：空列表返回 null，单个返回节点，多个用 AndNode 包裹。
     */
    private static FilterNode toNodeOrNull(List<FilterNode> children) {
        // Empty gives null (no filter), one node is returned bare, and two or more are wrapped in
        // an AndNode.
        if (children == null || children.isEmpty()) {
            return null;
        }
        if (children.size() == 1) {
            return children.get(0);
        }
        return new AndNode(children);
    }
}
