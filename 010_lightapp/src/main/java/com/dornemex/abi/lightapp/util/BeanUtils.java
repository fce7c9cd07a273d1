/*
 * Copies bean properties by name between classes that need not be related, using java.beans
 * introspection. Readable source properties are indexed by name. Each writable target property
 * with a matching source property is then copied when the types fit, where a primitive and its
 * wrapper count as fitting. Any reflection failure is wrapped in a RuntimeException.
 */
package com.dornemex.abi.lightapp.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 按属性名复制Bean：源对象可读、目标对象可写且类型相容的属性
 */
public class BeanUtils {

    public static void copyProperties(Object source, Object target) {
        // A null source or target is a silent no-op.
        if (source == null || target == null) {
            return;
        }
        try {
            Map<String, PropertyDescriptor> sourceProps = new HashMap<String, PropertyDescriptor>();
            for (PropertyDescriptor pd : getDescriptors(source.getClass())) {
                // Properties without a getter are dropped. The "class" property from getClass is
                // kept, but it never matches a setter.
                if (pd.getReadMethod() != null) {
                    sourceProps.put(pd.getName(), pd);
                }
            }
            for (PropertyDescriptor targetPd : getDescriptors(target.getClass())) {
                Method writeMethod = targetPd.getWriteMethod();
                PropertyDescriptor sourcePd = sourceProps.get(targetPd.getName());
                if (writeMethod == null || sourcePd == null) {
                    continue;
                }
                Method readMethod = sourcePd.getReadMethod();
                Class<?> paramType = writeMethod.getParameterTypes()[0];
                Object value = readMethod.invoke(source);
                // A null is never passed to a primitive setter, because that invoke would throw.
                // The target keeps its current value; for example, a null Long source leaves a
                // long target untouched.
                if (value == null && paramType.isPrimitive()) {
                    continue;
                }
                // Types that do not fit are skipped without error. For example, String to Integer
                // is skipped, while int to Integer passes through wrap.
                if (isAssignable(paramType, readMethod.getReturnType())) {
                    writeMethod.invoke(target, value);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not copy properties from source to target", e);
        }
    }

    private static PropertyDescriptor[] getDescriptors(Class<?> clazz) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
        return beanInfo.getPropertyDescriptors();
    }

    private static boolean isAssignable(Class<?> target, Class<?> source) {
        if (target.isAssignableFrom(source)) {
            return true;
        }
        // Wraps both sides so that int and Integer compare equal in either direction. long and
        // Integer still differ, so no widening conversion is done.
        return wrap(target) == wrap(source);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return type;
    }
}
