/*
 * Marks a controller method for MenuAccessMethodDecider. The type defaults to NONE, which that
 * decider grants once any requested licence check has passed.
 */
package com.dornemex.abi.common.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于在controller方法上添加注解，检查当前用户是否有某些菜单操作的权限
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckMethodMenuPermission {
    
    MenuTypeEnum type() default MenuTypeEnum.NONE;
    
    boolean checkLicence() default false;
    
    String activeApps() default "";
}
