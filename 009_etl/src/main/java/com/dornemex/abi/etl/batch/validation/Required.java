package com.dornemex.abi.etl.batch.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 必填字段注解
 * 标记算子配置中的必填字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
    /**
     * 错误消息
     * 
     * @return 错误消息
     */
    String message() default "Field is required";
}
