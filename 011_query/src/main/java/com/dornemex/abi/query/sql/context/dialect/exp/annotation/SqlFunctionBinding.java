/*
 * Runtime-visible type annotation binding a class to a function name and the dialects it serves,
 * where * means all and other entries match dialect getName values.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) // 运行时可见
@Target(ElementType.TYPE)
public @interface SqlFunctionBinding {

    /**
     * 方法的名字
     */
    String name();

    /**
     * 请输入 * ，代表全部支持；  或者指定的数据库 <br>
     * 可选：starrocks/postgresql
     */
    String[] dialects();
}
