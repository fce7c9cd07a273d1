/*
 * Marks a controller class with a required menu type, and optionally a licence check, which
 * MenuAccessClassDecider reads at runtime before any menu check.
 */
package com.dornemex.abi.common.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于在controller上添加注解，检查当前用户是否有某些菜单操作的权限
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckClassMenuPermission {
    
    MenuTypeEnum type();
    
    boolean checkLicence() default false;
}
