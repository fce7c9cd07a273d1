/*
 * Calls a public method on a service object by name. invoke first finds a method with a matching
 * name and argument count whose parameter types accept the given arguments. It then injects the
 * user context, the transaction and database executor from the registered DB strategy, and the
 * schedule engine. Each of these is injected only if the service implements the matching
 * interface. Finally it invokes the method and turns failures into AbstractException.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 按方法名调用服务的公共方法：先像请求分发一样给服务设置用户上下文、数据库访问和日程引擎
 */
public class MethodInvokeUtil {

    private MethodInvokeUtil() {
    }

    public static Object invoke(UserContext userContext, Object service, String methodName, Object[] args)
            throws AbstractException {
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            // The lookup happens before any injection, so an unknown name leaves the service
            // untouched.
            throw new AbstractException("No method " + methodName + " in " + service.getClass().getName(), -1);
        }
        // The injections run on every call, replacing whatever the service held from an earlier
        // call.
        if (service instanceof IUserContextable) {
            ((IUserContextable) service).setUserContext(userContext);
        }
        if (service instanceof IDBAccessable) {
            ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
            // With no registered DB strategy, the service keeps whatever transaction and executor
            // it already had.
            if (dbStrategy != null) {
                TXDBExecutor txdbExecutor = dbStrategy.getTXAndDBExecutor();
                ((IDBAccessable) service).setTx(txdbExecutor.getTx());
                ((IDBAccessable) service).setDBExecutor(txdbExecutor.getDBExecutor());
            }
        }
        if (service instanceof IScheduleEngineable) {
            ((IScheduleEngineable) service).setScheduleEngine(CustomStrategyRegistrar.getStrategy(IScheduleEngine.class));
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An AbstractException thrown by the target is rethrown as itself, so callers see its
            // own code; anything else is wrapped with code -1.
            if (cause instanceof AbstractException) {
                throw (AbstractException) cause;
            }
            throw new AbstractException("Failed to invoke " + methodName, cause, -1);
        } catch (IllegalAccessException e) {
            throw new AbstractException("Failed to invoke " + methodName, e, -1);
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        int count = args == null ? 0 : args.length;
        // getMethods returns public methods, including inherited ones, in no fixed order. With two
        // overloads of the same arity, the first compatible one found wins.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != count) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < count; i++) {
                // wrap() maps a primitive parameter type to its box, so an Integer argument
                // matches an int parameter. A null argument is accepted for any parameter.
                if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return method;
            }
        }
        return null;
    }
}
