package com.dornemex.abi.ai.llm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * 由输出类生成 json_schema（strict 模式）：字段名转为下划线风格，全部字段必填、不允许额外字段，
 * {@link SchemaDescription} 作为字段描述。
 */
public class JsonSchemaUtil {

    private JsonSchemaUtil() {
    }

    public static String generate(Class<?> type) {
        return schemaOf(type).toJSONString();
    }

    private static JSONObject schemaOf(Type type) {
        JSONObject schema = new JSONObject(true);
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == String.class || raw == Character.class || raw == char.class || raw.isEnum()) {
            schema.put("type", "string");
        } else if (raw == Boolean.class || raw == boolean.class) {
            schema.put("type", "boolean");
        } else if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class
                || raw == Short.class || raw == short.class) {
            schema.put("type", "integer");
        } else if (Number.class.isAssignableFrom(raw) || raw == double.class || raw == float.class) {
            schema.put("type", "number");
        } else if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            schema.put("type", "array");
            Type item = raw.isArray() ? raw.getComponentType()
                    : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            schema.put("items", schemaOf(item));
        } else if (Map.class.isAssignableFrom(raw)) {
            schema.put("type", "object");
        } else {
            schema.put("type", "object");
            JSONObject properties = new JSONObject(true);
            JSONArray required = new JSONArray();
            for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                        continue;
                    }
                    String name = toSnakeCase(field.getName());
                    JSONObject property = schemaOf(field.getGenericType());
                    SchemaDescription description = field.getAnnotation(SchemaDescription.class);
                    if (description != null) {
                        property.put("description", description.value());
                    }
                    properties.put(name, property);
                    required.add(name);
                }
            }
            schema.put("properties", properties);
            schema.put("required", required);
            schema.put("additionalProperties", false);
        }
        return schema;
    }

    private static String toSnakeCase(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
