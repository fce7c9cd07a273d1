/*
 * Base for request controllers, with helpers that read values from a parameter map of name to
 * String array and convert them to Long, Integer, String or Boolean. Single-value reads take only
 * the first array element, while list reads convert every element. It also fixes the parameter
 * names for space and user ids and the key under which a JSON array body is read.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 抽象的Controller类
 * 
 */
public abstract class AbstractController {
    public static String LAPP_BODY_JSON_KEY = "LAPP_BODY_JSON_KEY";

    /**
     * 请求参数获取时的数据类型封装
     * 
     * 
     */
    public enum DataType {
        /**
         * Integer类型
         */
        Integer, 
        /**
         * Long类型
         */
        Long, 
        /**
         * String类型
         */
        String, 
        /**
         * Boolean类型
         */
        Boolean
    }
    
    public static final String PARAM_SPACE_ID = "spaceId";
    public static final String PARAM_USER_ID = "userId";
    
    /**
     * Falls back to defaultValue when spaceId is missing, has no values or its first value is
     * empty; extra values are ignored.
     */
    public static String getSpaceIdFromParam(Map<String, String[]> reqParameterMap, String defaultValue) {
        String[] spaceIds = reqParameterMap.get(PARAM_SPACE_ID);
        if (spaceIds == null || spaceIds.length == 0 || StringUtils.isEmpty(spaceIds[0])) {
            return defaultValue;
        }
        return spaceIds[0];
    }
    
    /**
     * Same rules as getSpaceIdFromParam, but returns null instead of a default.
     */
    public static String getUserIdFromParam(Map<String, String[]> reqParameterMap) {
        String[] userIds = reqParameterMap.get(PARAM_USER_ID);
        if (userIds == null || userIds.length == 0 || StringUtils.isEmpty(userIds[0])) {
            return null;
        }
        return userIds[0];
    }

    /**
     * 获取请求中的参数
     * 
     * @param reqParameterMap
     * @param reqName
     * @param dataType DataType
     * @return List
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected List<?> getRequestParamValues(Map<String, String[]> reqParameterMap, String reqName, DataType dataType) {
        List<?> result = null;
        String[] reqValues = reqParameterMap.get(reqName);
        // An absent parameter yields an empty mutable list rather than null, so callers can
        // iterate without a check.
        if (reqValues != null && reqValues.length > 0) {
            result = convertValues(dataType, reqValues);
        } else {
            result = new ArrayList();
        }
        return result;
    }

    /**
     * 将string[]转换为DataType指定的类型列表
     * 
     * @param dataType DataType
     * @param values String[]
     * @return List
     */
    private List<?> convertValues(DataType dataType, String[] values) {
        switch (dataType) {
            // Every value is parsed, so one non-numeric or empty entry throws
            // NumberFormatException for the whole list; for example, ["3","x"] fails.
            case Long:
                List<Long> results = new ArrayList<Long>(10);
                for (String value : values) {
                    results.add(Long.parseLong(value));
                }
                return results;
            case String:
                // Returns a fixed-size list backed by the request array; adding or removing
                // elements throws UnsupportedOperationException.
                return Arrays.asList(values);
            default:
                // Integer and Boolean lists are not handled here and end in a RuntimeException.
                throw new RuntimeException("Modify here.");
        } 
    }

    /**
     * 获取请求中的参数
     * 
     * @param reqParameterMap
     * @param reqName
     * @param dataType DataType
     * @return Object
     */
    protected Object getRequestParamValue(Map<String, String[]> reqParameterMap, String reqName, DataType dataType) {
        Object result = null;
        String[] reqValues = reqParameterMap.get(reqName);
        if (reqValues != null && reqValues.length > 0) {
            result = convertValue(dataType, reqValues[0]);
        } else if (dataType == DataType.Boolean) {
            result = false;
        }
        return result;
    }

    /**
     * 将string转换为DataType指定的类型
     * 
     * @param dataType DataType
     * @param value String
     * @return Object
     */
    private Object convertValue(DataType dataType, String value) {
        switch (dataType) {
            case Long:
                // An empty string becomes null instead of failing, but text such as "12a" still
                // throws NumberFormatException.
                return StringUtils.isEmpty(value) ? null : Long.parseLong(value);
            case String:
                return value;
            case Integer:
                return StringUtils.isEmpty(value) ? null : Integer.parseInt(value);
            case Boolean:
                // Only "true" in any letter case gives true; "1", "yes" or an empty value give
                // false.
                return Boolean.parseBoolean(value);
            default:
                throw new RuntimeException("Modify here.");
        } 
    }

    /**
     * 将request里面的body的json转换为List<String>
     * 
     * @param reqParameterMap
     * @return List<String>
     */
    protected List<String> parseRequestJsonBody(Map<String, String[]> reqParameterMap) {
        // Expects the body as a JSON array of strings, so ["a","b"] becomes a list of "a" and "b".
        String json = (String) getRequestParamValue(reqParameterMap, LAPP_BODY_JSON_KEY, DataType.String);
        return JSON.parseArray(json, String.class);
    }
}
