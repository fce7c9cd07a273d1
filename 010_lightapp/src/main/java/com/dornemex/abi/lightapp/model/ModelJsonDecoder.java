/*
 * Parses a JSON string into the given model class with fastjson's JSON.parseObject.
 */
package com.dornemex.abi.lightapp.model;

import com.alibaba.fastjson.JSON;

/**
 * 轻应用模型的json解析，模型上的 JSONField 转换器随之生效
 */
public class ModelJsonDecoder {

    public static <T> T decode(String jsonString, Class<T> clz) {
        return JSON.parseObject(jsonString, clz);
    }
}
