package com.dornemex.abi.etl.batch.functions;

/**
 * 函数类型枚举
 * 
 * 定义DuckDB函数的分类
 * 
 */
public enum FunctionType {
    
    /** 标量函数 - 对单个值操作 */
    SCALAR("标量函数", true, true),
    
    /** 聚合函数 - 对多个值聚合 */
    AGGREGATE("聚合函数", true, false),
    
    /** 窗口函数 - 对窗口数据操作 */
    WINDOW("窗口函数", true, false),
    
    /** 分析函数 - 统计分析函数 */
    ANALYTIC("分析函数", true, false),
    
    /** 表函数 - 返回表结果 */
    TABLE("表函数", false, false),
    
    /** 条件函数 - 条件逻辑判断 */
    CONDITIONAL("条件函数", true, true),
    
    /** 类型转换函数 - 数据类型转换 */
    TYPE_CONVERSION("类型转换函数", true, true),
    
    /** 日期时间函数 - 日期时间处理 */
    DATETIME("日期时间函数", true, true),
    
    /** 字符串函数 - 字符串处理 */
    STRING("字符串函数", true, true),
    
    /** 数学函数 - 数学计算 */
    MATHEMATICAL("数学函数", true, true),
    
    /** JSON函数 - JSON处理 */
    JSON("JSON函数", true, true),
    
    /** 数组函数 - 数组处理 */
    ARRAY("数组函数", true, true),
    
    /** 位运算函数 - 位操作 */
    BITWISE("位运算函数", true, true),
    
    /** 实用函数 - 实用工具 */
    UTILITY("实用工具函数", true, true),
    
    /** 统计函数 - 统计计算 */
    STATISTICAL("统计函数", true, false),
    
    /** 文本搜索函数 - 文本搜索 */
    TEXT_SEARCH("文本搜索函数", true, true),
    
    /** URL函数 - URL处理 */
    URL("URL函数", true, true),
    
    /** 正则表达式函数 - 正则表达式处理 */
    REGEXP("正则表达式函数", true, true);
    
    /** 分类描述 */
    private final String description;
    
    /** 是否允许在SELECT中使用 */
    private final boolean allowedInSelect;
    
    /** 是否允许在WHERE中使用 */
    private final boolean allowedInWhere;
    
    /**
     * 构造函数
     * 
     * @param description 分类描述
     * @param allowedInSelect 是否允许在SELECT中使用
     * @param allowedInWhere 是否允许在WHERE中使用
     */
    FunctionType(String description, boolean allowedInSelect, boolean allowedInWhere) {
        // These flags drive isAllowedInContext. Only TABLE is barred from SELECT. AGGREGATE,
        // WINDOW, ANALYTIC, STATISTICAL and TABLE are barred from WHERE.
        this.description = description;
        this.allowedInSelect = allowedInSelect;
        this.allowedInWhere = allowedInWhere;
    }
    
    /**
     * 获取分类描述
     * 
     * @return 分类描述
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * 是否允许在SELECT中使用
     * 
     * @return 是否允许在SELECT中使用
     */
    public boolean isAllowedInSelect() {
        return allowedInSelect;
    }
    
    /**
     * 是否允许在WHERE中使用
     * 
     * @return 是否允许在WHERE中使用
     */
    public boolean isAllowedInWhere() {
        return allowedInWhere;
    }
    
    /**
     * 检查是否允许在指定上下文中使用
     * 
     * @param context SQL上下文
     * @return 是否允许
     */
    public boolean isAllowedInContext(SqlContext context) {
        // GROUP_BY, HAVING and ORDER_BY reuse the SELECT flag. FROM allows only TABLE.
        // A SqlContext constant added later returns
        // false until it gets a case. A null context throws NullPointerException.
        switch (context) {
            case SELECT:
                return allowedInSelect;
            case WHERE:
                return allowedInWhere;
            case GROUP_BY:
                return allowedInSelect; // GROUP BY通常与SELECT类似
            case HAVING:
                return allowedInSelect; // HAVING通常与SELECT类似
            case ORDER_BY:
                return allowedInSelect; // ORDER BY通常与SELECT类似
            case FROM:
                return this == TABLE;
            default:
                return false;
        }
    }
}
