/*
 * Field annotation kept at run time, whose value (true by default) says whether a model field
 * takes part in persistence.
 */
package com.dornemex.abi.data.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记模型字段是否参与持久化
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldPersistable {

    boolean value() default true;
}
