/*
 * Contract for turning a field name into an SQL condition fragment with ? placeholders. The
 * constants hold operator text shared by the implementing builders, such as not_equeal in the
 * not-equal builder and isNull in the null builder.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public interface ISqlConditionBuilder {
    final static String equeal = "=";
    final static String not_equeal = "!=";
    final static String greater = ">";
    final static String greater_equal = ">=";
    final static String less = "<";
    final static String less_equal = "<=";
    final static String not_like = "not like";
    final static String like = "like";
    final static String isNull = "is null";
    final static String isNotNull = "is not null";
    final static String in = "in";
    final static String not_in = "not in";
    final static String empty_notexist = "empty or not exist";

    /**
     * 返回条件语法
     * @param fieldName 数据库字段名
     * @return 需要执行条件的sql语法
     */
	String build(String fieldName);
}
