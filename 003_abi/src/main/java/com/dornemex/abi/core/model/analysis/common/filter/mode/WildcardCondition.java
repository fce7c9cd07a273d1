package com.dornemex.abi.core.model.analysis.common.filter.mode;

/**
 * 通配符筛选条件类型。
 *
 * <p>定义各种字符串匹配条件的类型。
 * <p>使用 PascalCase 命名。
 */
public enum WildcardCondition {
    /** 包含 */
    Include,
    
    /** 不包含 */
    Exclude,
    
    /** 等于 */
    Equal,
    
    /** 不等于 */
    NotEqual,
    
    /** 起始于 */
    StartWith,
    
    /** 不是起始于 */
    NotStartWith,
    
    /** 终止于 */
    EndWith,
    
    /** 不是终止于 */
    NotEndWith,
    
    /** 是空值 */
    IsNull,
    
    /** 不是空值 */
    IsNotNull
}
