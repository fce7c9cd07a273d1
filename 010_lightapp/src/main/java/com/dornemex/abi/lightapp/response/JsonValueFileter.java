/*
 * Plugs into fastjson serialization as a value filter that writes every boxed Long value as its
 * decimal string and passes all other values through unchanged.
 */
package com.dornemex.abi.lightapp.response;

import com.alibaba.fastjson.serializer.ValueFilter;

/**
 * 输出json时把Long值写成字符串，避免客户端丢失长整型id的精度，调用方按字符串读取id
 */
public class JsonValueFileter implements ValueFilter {

    @Override
    public Object process(Object object, String name, Object value) {
        // Only Long matches, so Integer and other number values keep their numeric form. For
        // example, 1234567890123456789L is written as "1234567890123456789".
        if (value instanceof Long) {
            return String.valueOf(value);
        }
        return value;
    }
}
