/*
 * Container for repeated CheckSpacePermit, decided by MultiSpaceAccessDecider, which combines the
 * single results according to mode.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.collaboration.model.AppType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 协同空间权限校验
 * <p>多个{@link CheckSpacePermit}组合校验
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckSpacePermits {

    /**
     * An empty array lets MultiSpaceAccessDecider grant at once.
     */
    CheckSpacePermit[] value() default {};

    /**
     * and：任意一个被拒绝即拒绝访问
     * <p>or：任意一个为granted即可通过
     */
    Mode mode() default Mode.AND;

    /**
     * 应用类型
     */
    AppType appType() default AppType.ABI;
}
