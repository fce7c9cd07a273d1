/*
 * Holds the settings for joining a child table to a source by one or more key pairs, then
 * computing plain aggregates or window expressions over the child rows as new source columns, with
 * an optional pre-filter on the child table. The nested types supply the parts: key pairs with an
 * optional cast, a two-value join type, per-output-field function specs, and window partition and
 * order settings. Everything is a mutable bean, and no setter checks its input. Both constructors
 * default the join type to LEFT, and preFilter stays null unless set.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.List;

/**
 * 聚合查找配置
 * 用于一对多关系，支持通过JOIN关联子表并进行聚合计算并在源表新增字段
 * 
 * 功能：
 * 1. 支持窗口函数：ROW_NUMBER, RANK, DENSE_RANK, LAG, LEAD 等
 * 2. 支持分区（PARTITION BY）和排序（ORDER BY）
 * 3. 支持 ROWS 范围规范
 * 
 * 使用示例：
 * <pre>
 * // 普通聚合函数示例 - 源表:单据头,目标表:单据行,进行聚合,在源表新增字段
 * AggregateLookupConfig config = new AggregateLookupConfig(
 *     "header_to_detail",
 *     "target_detail_table",
 *     Arrays.asList(new JoinKey("id", "header_id")),
 *     Arrays.asList(
 *         new AggregateField("sale_detail_price * sale_detail_qty", AggregateType.SUM, "total_sale_amount"),
 *         new AggregateField("other_currency_amount", AggregateType.SUM, "total_other_amount"),
 *         new AggregateField("sale_detail_qty", AggregateType.SUM, "total_qty"),
 *         new AggregateField("sale_detail_qty", AggregateType.AVG, "avg_price")
 *     )
 * );
 * </pre>
 */
public class AggregateLookupConfig {
    
    /**
     * 源表ID（源表：单据头）
     */
    private String sourceId;
    
    /**
     * 聚合表名（目标表：单据行）- 数据库表名
     */
    private String aggregateTableName;
    
    /**
     * JOIN条件列表（支持多字段JOIN）
     */
    private List<JoinKey> joinKeys;
    
    /**
     * JOIN类型（默认LEFT）
     */
    private JoinType joinType;
    
    /**
     * 聚合字段列表（在源表新增字段的字段列表）
     */
    private List<AggregateField> aggregateFields;
    
    /**
     * 前置过滤条件（可选，先对目标表进行过滤在聚合，默认不过滤）
     * 不填时不过滤目标表
     */
    private FilterConfig preFilter;
    
    /**
     * 默认构造函数
     */
    public AggregateLookupConfig() {
        // The other fields stay null until a setter fills them.
        this.joinType = JoinType.LEFT;
    }
    
    /**
     * 构造函数
     */
    public AggregateLookupConfig(String sourceId, String aggregateTableName, 
                                  List<JoinKey> joinKeys, List<AggregateField> aggregateFields) {
        // Both lists are stored by reference, not copied, so later changes to the caller's lists
        // show up here.
        this.sourceId = sourceId;
        this.aggregateTableName = aggregateTableName;
        this.joinKeys = joinKeys;
        this.aggregateFields = aggregateFields;
        // Same default as the no-arg constructor. preFilter is not set here and stays null.
        this.joinType = JoinType.LEFT;
    }
    
    public String getSourceId() {
        return sourceId;
    }
    
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    
    public String getAggregateTableName() {
        return aggregateTableName;
    }
    
    public void setAggregateTableName(String aggregateTableName) {
        this.aggregateTableName = aggregateTableName;
    }
    
    public List<JoinKey> getJoinKeys() {
        return joinKeys;
    }
    
    public void setJoinKeys(List<JoinKey> joinKeys) {
        this.joinKeys = joinKeys;
    }
    
    public JoinType getJoinType() {
        return joinType;
    }
    
    /**
     * Accepts null as well as the two constants; nothing here restores the LEFT default.
     */
    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }
    
    public List<AggregateField> getAggregateFields() {
        return aggregateFields;
    }
    
    public void setAggregateFields(List<AggregateField> aggregateFields) {
        this.aggregateFields = aggregateFields;
    }
    
    public FilterConfig getPreFilter() {
        return preFilter;
    }
    
    public void setPreFilter(FilterConfig preFilter) {
        this.preFilter = preFilter;
    }
    
    /**
     * JOIN条件
     */
    public static class JoinKey {
        /**
         * Each JoinKey pairs one source column with one aggregate-table column. A multi-column
         * join uses several JoinKey entries in joinKeys.
         */
        private String leftField;    // 源表字段
        private String rightField;   // 聚合表字段
        
        /**
         * 目标表关联字段的类型转换规则（可选）
         * 例如：rightField 类型为 varchar存值是数字，但需要当作数字进行比较
         */
        private String rightCastType;
        
        public JoinKey() {
        }
        
        public JoinKey(String leftField, String rightField) {
            // Passing null as the cast type means no conversion is recorded for the right side.
            this(leftField, rightField, null);
        }
        
        public JoinKey(String leftField, String rightField, String rightCastType) {
            this.leftField = leftField;
            this.rightField = rightField;
            this.rightCastType = rightCastType;
        }
        
        public String getLeftField() {
            return leftField;
        }
        
        public void setLeftField(String leftField) {
            this.leftField = leftField;
        }
        
        public String getRightField() {
            return rightField;
        }
        
        public void setRightField(String rightField) {
            this.rightField = rightField;
        }
        
        public String getRightCastType() {
            return rightCastType;
        }
        
        public void setRightCastType(String rightCastType) {
            this.rightCastType = rightCastType;
        }
        
        @Override
        public String toString() {
            // Used when the enclosing config is printed; all three fields appear, with null shown
            // as 'null'.
            return "JoinKey{" +
                    "leftField='" + leftField + '\'' +
                    ", rightField='" + rightField + '\'' +
                    ", rightCastType='" + rightCastType + '\'' +
                    '}';
        }
    }
    
    /**
     * JOIN类型
     */
    public enum JoinType {
        /**
         * This enum has only INNER and LEFT. It is a separate type from JoinConfig.JoinType, so
         * values from one cannot be assigned to the other.
         */
        INNER,   // 内连接
        LEFT     // 左连接（默认）
    }
    
    /**
     * 聚合字段
     * 
     * 支持两种类型：
     * 1. 普通聚合函数（如 SUM, COUNT, AVG）
     * 2. 窗口函数（如 ROW_NUMBER, RANK, LAG），需设置 windowSpec
     */
    public static class AggregateField {
        /**
         * Held as raw text and may be an expression, as in the class example "sale_detail_price *
         * sale_detail_qty". The alias names the column the result becomes.
         */
        private String sourceField;          // 源字段（COUNT可为null或*）
        private AggregateType type;          // 聚合类型
        private String alias;                // 别名
        private WindowSpec windowSpec;       // 窗口函数规范（可选，用于窗口函数）
        
        public AggregateField() {
        }
        
        /**
         * Leaves windowSpec null, so isWindowFunction returns false and the field is a plain
         * aggregate.
         */
        public AggregateField(String sourceField, AggregateType type, String alias) {
            this.sourceField = sourceField;
            this.type = type;
            this.alias = alias;
        }
        
        public AggregateField(String sourceField, AggregateType type, String alias, WindowSpec windowSpec) {
            this.sourceField = sourceField;
            this.type = type;
            this.alias = alias;
            this.windowSpec = windowSpec;
        }
        
        public String getSourceField() {
            return sourceField;
        }
        
        public void setSourceField(String sourceField) {
            this.sourceField = sourceField;
        }
        
        public AggregateType getType() {
            return type;
        }
        
        public void setType(AggregateType type) {
            this.type = type;
        }
        
        public String getAlias() {
            return alias;
        }
        
        public void setAlias(String alias) {
            this.alias = alias;
        }
        
        public WindowSpec getWindowSpec() {
            return windowSpec;
        }
        
        public void setWindowSpec(WindowSpec windowSpec) {
            this.windowSpec = windowSpec;
        }
        
        /**
         * 是否为窗口函数
         */
        public boolean isWindowFunction() {
            // True only when a WindowSpec is present and the type is in this list. DISTINCT_COUNT,
            // MIN and MAX always give false. SUM, AVG and COUNT give true only with a spec. For
            // example, ("qty", SUM, "running", spec) gives true, and the same without a spec gives
            // false. ROW_NUMBER without a spec also gives false.
            return windowSpec != null && (
                type == AggregateType.ROW_NUMBER ||
                type == AggregateType.RANK ||
                type == AggregateType.DENSE_RANK ||
                type == AggregateType.LAG ||
                type == AggregateType.LEAD ||
                type == AggregateType.FIRST_VALUE ||
                type == AggregateType.LAST_VALUE ||
                type == AggregateType.SUM ||
                type == AggregateType.AVG ||
                type == AggregateType.COUNT
            );
        }
        
        @Override
        public String toString() {
            // windowSpec prints through WindowSpec.toString, or as null when unset.
            return "AggregateField{" +
                    "sourceField='" + sourceField + '\'' +
                    ", type=" + type +
                    ", alias='" + alias + '\'' +
                    ", windowSpec=" + windowSpec +
                    '}';
        }
    }
    
    /**
     * 窗口函数规范
     * 
     * 示例：
     * <pre>
     * WindowSpec windowSpec = new WindowSpec("fid", "fentryid");
     * AggregateField rowNum = new AggregateField(null, AggregateType.ROW_NUMBER, "row_num", windowSpec);
     * </pre>
     */
    public static class WindowSpec {
        /**
         * A single column name. The fields hold plain strings, so several columns would have to be
         * written into one string.
         */
        private String partitionBy;          // 分区字段（如 "fid"）
        private String orderBy;              // 排序字段（如 "fentryid"）
        /**
         * Any string is accepted by the setter. Both constructors start it at "ASC".
         */
        private String orderDirection;       // 排序方向（默认 "ASC"）
        /**
         * Null means no lower ROWS bound is set. The Integer type keeps null distinct from 0.
         */
        private Integer rowsPreceding;       // ROWS BETWEEN n PRECEDING（可选）
        /**
         * Null means no upper ROWS bound is set. As with rowsPreceding, 0 is a real value, not
         * "unset".
         */
        private Integer rowsFollowing;       // ROWS BETWEEN n FOLLOWING（可选）
        
        public WindowSpec() {
            this.orderDirection = "ASC";
        }
        
        /**
         * The ROWS bounds stay null. Only partition, order and the "ASC" default are filled.
         */
        public WindowSpec(String partitionBy, String orderBy) {
            this.partitionBy = partitionBy;
            this.orderBy = orderBy;
            this.orderDirection = "ASC";
        }
        
        public String getPartitionBy() {
            return partitionBy;
        }
        
        public void setPartitionBy(String partitionBy) {
            this.partitionBy = partitionBy;
        }
        
        public String getOrderBy() {
            return orderBy;
        }
        
        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }
        
        public String getOrderDirection() {
            return orderDirection;
        }
        
        public void setOrderDirection(String orderDirection) {
            this.orderDirection = orderDirection;
        }
        
        public Integer getRowsPreceding() {
            return rowsPreceding;
        }
        
        public void setRowsPreceding(Integer rowsPreceding) {
            this.rowsPreceding = rowsPreceding;
        }
        
        public Integer getRowsFollowing() {
            return rowsFollowing;
        }
        
        public void setRowsFollowing(Integer rowsFollowing) {
            this.rowsFollowing = rowsFollowing;
        }
        
        @Override
        public String toString() {
            return "WindowSpec{" +
                    "partitionBy='" + partitionBy + '\'' +
                    ", orderBy='" + orderBy + '\'' +
                    ", orderDirection='" + orderDirection + '\'' +
                    ", rowsPreceding=" + rowsPreceding +
                    ", rowsFollowing=" + rowsFollowing +
                    '}';
        }
    }
    
    /**
     * 聚合类型
     */
    public enum AggregateType {
        // 普通聚合函数
        COUNT,              // COUNT(field) 或 COUNT(*)
        DISTINCT_COUNT,     // COUNT(DISTINCT field)
        SUM,                // SUM(field)
        AVG,                // AVG(field)
        MIN,                // MIN(field)
        MAX,                // MAX(field)
        
        // 窗口函数
        ROW_NUMBER,         // ROW_NUMBER() OVER (PARTITION BY ... ORDER BY ...)
        /**
         * Together with the plain SUM, AVG and COUNT above, these are the types isWindowFunction
         * accepts, and only when a WindowSpec is set.
         */
        RANK,               // RANK() OVER (PARTITION BY ... ORDER BY ...)
        DENSE_RANK,         // DENSE_RANK() OVER (PARTITION BY ... ORDER BY ...)
        LAG,                // LAG(field, offset) OVER (PARTITION BY ... ORDER BY ...)
        LEAD,               // LEAD(field, offset) OVER (PARTITION BY ... ORDER BY ...)
        FIRST_VALUE,        // FIRST_VALUE(field) OVER (PARTITION BY ... ORDER BY ...)
        LAST_VALUE          // LAST_VALUE(field) OVER (PARTITION BY ... ORDER BY ...)
    }
    
    @Override
    public String toString() {
        // preFilter prints through FilterConfig.toString, giving its root expression or
        // "FilterConfig{empty}", or null when never set.
        return "AggregateLookupConfig{" +
                "sourceId='" + sourceId + '\'' +
                ", aggregateTableName='" + aggregateTableName + '\'' +
                ", joinKeys=" + joinKeys +
                ", joinType=" + joinType +
                ", aggregateFields=" + aggregateFields +
                ", preFilter=" + preFilter +
                '}';
    }
}
