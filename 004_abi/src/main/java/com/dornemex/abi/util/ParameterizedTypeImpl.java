/*
 * Builds a ParameterizedType at runtime from a raw class and its type arguments, such as List with
 * PublishVO, and it never has an owner type.
 */
package com.dornemex.abi.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * 运行时构造的泛型类型，如 List&lt;PublishVO&gt;，供 JSON 反序列化使用
 */
public class ParameterizedTypeImpl implements ParameterizedType {

    private final Class<?> rawType;

    private final Type[] actualTypeArguments;

    public ParameterizedTypeImpl(Class<?> rawType, Type[] actualTypeArguments) {
        this.rawType = rawType;
        this.actualTypeArguments = actualTypeArguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // A clone is returned, so callers cannot change the stored arguments through the array
        // they receive.
        return actualTypeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType other = (ParameterizedType) obj;
        // Any ParameterizedType with no owner, the same raw type and equal arguments counts as
        // equal, not only another instance of this class.
        return other.getOwnerType() == null && rawType.equals(other.getRawType())
                && Arrays.equals(actualTypeArguments, other.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal instances hash alike; the
        // null owner adds nothing.
        return Arrays.hashCode(actualTypeArguments) ^ rawType.hashCode();
    }
}
