/*
 * Carries the target service class, the invoked method, its arguments and the caller's user
 * context as one immutable holder that access deciders read when judging a call.
 */
package com.dornemex.abi.access;

import com.dornemex.abi.common.context.UserContext;

import java.lang.reflect.Method;

/**
 * 一次受鉴权的调用：服务类、方法、参数和当前用户
 */
public class AccessContext {

    private final Class<?> targetClass;

    private final Method method;

    private final Object[] params;

    private final UserContext userContext;

    /**
     * Stores the argument array reference as given, so later changes to that array show through
     * getParams.
     */
    public AccessContext(Class<?> targetClass, Method method, Object[] params, UserContext userContext) {
        this.targetClass = targetClass;
        this.method = method;
        this.params = params;
        this.userContext = userContext;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public UserContext getUserContext() {
        return userContext;
    }
}
