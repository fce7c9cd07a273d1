package com.dornemex.abi.etl.batch.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 集合非空注解
 * 标记集合字段必须非空且不为空
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotEmpty {
    /**
     * 错误消息
     * 
     * @return 错误消息
     */
    String message() default "Collection must not be empty";
}
