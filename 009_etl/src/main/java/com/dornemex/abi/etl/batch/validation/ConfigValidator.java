/*
 * Checks an operator config object by reflection. It reads the fields declared on the config's own
 * class and throws TransformException with INVALID_CONFIG at the first field that breaks a
 * Required or NotEmpty annotation. The message has the form "fieldName: annotation message".
 */
package com.dornemex.abi.etl.batch.validation;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.exception.TransformException;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * 配置验证器
 */
public class ConfigValidator {
    
    /**
     * 验证配置对象
     * 
     * @param config 算子配置对象
     * @throws TransformException 当验证失败时抛出
     */
    public static void validate(Object config) throws TransformException {
        if (config == null) {
            throw new TransformException(ErrorCode.INVALID_CONFIG, 
                "Config cannot be null");
        }
        
        Class<?> clazz = config.getClass();
        // getDeclaredFields covers only this class, so annotated fields inherited from a
        // superclass are not checked.
        Field[] fields = clazz.getDeclaredFields();
        
        for (Field field : fields) {
            // Private fields must be made accessible, or field.get below throws
            // IllegalAccessException.
            field.setAccessible(true);
            
            try {
                Object value = field.get(config);
                
                // 检查@Required注解
                if (field.isAnnotationPresent(Required.class)) {
                    // Required rejects null and strings that are blank after trim, so "  " fails.
                    // An empty collection passes this check.
                    if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
                        Required annotation = field.getAnnotation(Required.class);
                        throw new TransformException(ErrorCode.INVALID_CONFIG,
                            String.format("%s: %s", field.getName(), annotation.message()));
                    }
                }
                
                // 检查@NotEmpty注解
                if (field.isAnnotationPresent(NotEmpty.class)) {
                    // NotEmpty rejects null and empty Collections; an empty String passes. A field
                    // carrying both annotations that holds null reports the Required message,
                    // because that check runs first.
                    if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                        NotEmpty annotation = field.getAnnotation(NotEmpty.class);
                        throw new TransformException(ErrorCode.INVALID_CONFIG,
                            String.format("%s: %s", field.getName(), annotation.message()));
                    }
                }
            } catch (IllegalAccessException e) {
                // The access failure is wrapped, so callers only ever see TransformException from
                // validation.
                throw new TransformException(ErrorCode.INVALID_CONFIG,
                    "Failed to access field: " + field.getName(), e);
            }
        }
    }
}
