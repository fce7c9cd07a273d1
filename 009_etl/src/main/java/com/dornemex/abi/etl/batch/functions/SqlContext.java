package com.dornemex.abi.etl.batch.functions;

/**
 * SQL上下文枚举
 * 
 * 表示函数可以使用的SQL上下文
 * 
 */
public enum SqlContext {
    
    /** SELECT子句 */
    SELECT,
    
    /** WHERE子句 */
    WHERE,
    
    /** GROUP BY子句 */
    GROUP_BY,
    
    /** HAVING子句 */
    HAVING,
    
    /** ORDER BY子句 */
    ORDER_BY,
    
    /** FROM子句 */
    FROM
}
