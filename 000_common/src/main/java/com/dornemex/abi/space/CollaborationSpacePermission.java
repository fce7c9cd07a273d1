package com.dornemex.abi.space;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记协作空间相关的服务方法（空间、成员及空间内发布的管理），供请求分发时做协作空间权限校验
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CollaborationSpacePermission {
}
