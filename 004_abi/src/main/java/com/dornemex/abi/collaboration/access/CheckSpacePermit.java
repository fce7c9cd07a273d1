/*
 * Runtime method annotation read by SpaceAccessDecider. The pattern finds resource ids in the
 * first argument, and the type picks the converter that maps them to their spaces. Each space must
 * hold every entry in needRoles and needPermits. Repeating the annotation on a method gathers the
 * copies into CheckSpacePermits.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.model.AppType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 协同空间权限校验
 * <p>用于协同空间管理权限校验
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(CheckSpacePermits.class)
public @interface CheckSpacePermit {

    /**
     * 校验类型
     */
    SpaceResourceEnum type() default SpaceResourceEnum.SPACE;

    /**
     * 权限集
     */
    String[] needPermits() default {};

    /**
     * 需要匹配的角色集
     */
    String[] needRoles() default {"MEMBER"};

    /**
     * ID在请求参数中的位置，以.分隔，*匹配任意键
     */
    String pattern() default "spaceId";

    /**
     * 当ID为空或资源不存在时，跳过权限校验
     */
    boolean skipIfAbsent() default false;

    /**
     * 应用类型
     */
    AppType appType() default AppType.ABI;

    /**
     * SpaceAccessDecider uses this code only for role or permit denials; its other denials carry
     * fixed codes.
     */
    int errorCode() default ErrorCode.SPACE_NO_COLLABORATION_PERM;
}
