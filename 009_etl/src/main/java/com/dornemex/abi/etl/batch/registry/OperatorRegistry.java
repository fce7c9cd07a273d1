/*
 * Keeps one process-wide table of transform operator classes, keyed either by vertex type or by a
 * custom name, and creates a new instance from the stored class on every lookup. Classes are
 * registered first. getOperator and getCustomOperator then build an instance through the no-arg
 * constructor, and a missing entry or a failed construction becomes a TransformException carrying
 * a code. findOperator instead builds each registered class in turn and returns the first one
 * whose supports() accepts the config. Both maps live on the one shared instance, so registrations
 * and clear() are seen by every caller.
 */
package com.dornemex.abi.etl.batch.registry;

import com.dornemex.abi.etl.batch.api.TransformOperator;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 算子注册器，用于注册和获取转换算子
 */
public class OperatorRegistry {
    
    /**
     * 单例实例
     */
    private static volatile OperatorRegistry instance;
    
    /**
     * 算子映射表
     */
    private final Map<VertexType, Class<? extends TransformOperator>> operatorClasses;
    
    /**
     * 自定义算子映射表
     */
    private final Map<String, Class<? extends TransformOperator>> customOperatorClasses;
    
    /**
     * 私有构造函数，防止外部实例化
     */
    private OperatorRegistry() {
        // ConcurrentHashMap lets registration and lookup run on different threads. It also rejects
        // null keys, so lookups, removals and isRegistered checks with a null key throw a
        // NullPointerException.
        this.operatorClasses = new ConcurrentHashMap<>();
        this.customOperatorClasses = new ConcurrentHashMap<>();
    }
    
    /**
     * 获取单例实例
     * 
     * @return 算子注册器实例
     */
    public static OperatorRegistry getInstance() {
        // Double-checked locking: because the field is volatile, threads that pass the
        // unsynchronized first check still see the instance that was built inside the lock.
        if (instance == null) {
            synchronized (OperatorRegistry.class) {
                if (instance == null) {
                    instance = new OperatorRegistry();
                }
            }
        }
        return instance;
    }
    
    /**
     * 注册算子类
     * 
     * @param vertexType 顶点类型
     * @param operatorClass 算子类
     */
    public void registerOperator(VertexType vertexType, Class<? extends TransformOperator> operatorClass) {
        if (vertexType == null || operatorClass == null) {
            throw new IllegalArgumentException("VertexType and Operator class cannot be null");
        }
        // A later registration for the same vertex type replaces the earlier class.
        operatorClasses.put(vertexType, operatorClass);
    }
    
    /**
     * 注册自定义算子类
     * 
     * @param operatorName 算子名称
     * @param operatorClass 算子类
     */
    public void registerCustomOperator(String operatorName, Class<? extends TransformOperator> operatorClass) {
        // Blank names are rejected after trimming, but the name is stored untrimmed, so " join "
        // and "join" are different keys.
        if (operatorName == null || operatorName.trim().isEmpty() || operatorClass == null) {
            throw new IllegalArgumentException("Operator name and operator class cannot be null or empty");
        }
        customOperatorClasses.put(operatorName, operatorClass);
    }
    
    /**
     * 根据顶点类型获取算子实例
     * 
     * @param vertexType 顶点类型
     * @return 算子实例
     * @throws TransformException 如果算子不存在
     */
    public TransformOperator getOperator(VertexType vertexType) throws TransformException {
        Class<? extends TransformOperator> operatorClass = operatorClasses.get(vertexType);
        if (operatorClass == null) {
            throw new TransformException("OPERATOR_NOT_FOUND", 
                    "No operator registered for vertex type: " + vertexType);
        }
        
        try {
            // Each call builds a new instance, so callers never share operator state. This needs a
            // no-arg constructor; if it is missing, cannot be accessed, or throws, the catch below
            // reports the failure.
            return operatorClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TransformException("OPERATOR_INSTANTIATION_ERROR", 
                    "Failed to create operator instance for vertex type: " + vertexType 
                    + ". Ensure the operator class has a public no-arg constructor.", e);
        }
    }
    
    /**
     * 根据算子名称获取自定义算子实例
     * 
     * @param operatorName 算子名称
     * @return 算子实例
     * @throws TransformException 如果算子不存在
     */
    public TransformOperator getCustomOperator(String operatorName) throws TransformException {
        Class<? extends TransformOperator> operatorClass = customOperatorClasses.get(operatorName);
        if (operatorClass == null) {
            throw new TransformException("OPERATOR_NOT_FOUND", 
                    "No custom operator found with name: " + operatorName);
        }
        
        try {
            return operatorClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TransformException("OPERATOR_INSTANTIATION_ERROR", 
                    "Failed to create custom operator instance for name: " + operatorName 
                    + ". Ensure the operator class has a public no-arg constructor.", e);
        }
    }
    
    /**
     * 根据配置查找支持该配置的算子
     * 
     * @param config 算子配置
     * @return 算子实例
     * @throws TransformException 如果没有算子支持该配置
     */
    public TransformOperator findOperator(Object config) throws TransformException {
        if (config == null) {
            throw new TransformException("INVALID_CONFIG", "Config cannot be null");
        }
        
        // 遍历所有注册的算子，找到支持该配置的算子
        for (Map.Entry<VertexType, Class<? extends TransformOperator>> entry : operatorClasses.entrySet()) {
            try {
                // Every probe builds a fresh instance. A class that fails to construct, or whose
                // supports() throws, is skipped, and only the matching instance is returned.
                TransformOperator operator = entry.getValue().getDeclaredConstructor().newInstance();
                if (operator.supports(config)) {
                    return operator;
                }
            } catch (Exception e) {
                // 忽略该算子，继续查找
            }
        }
        
        // 遍历所有注册的自定义算子，找到支持该配置的算子
        for (Map.Entry<String, Class<? extends TransformOperator>> entry : customOperatorClasses.entrySet()) {
            try {
                TransformOperator operator = entry.getValue().getDeclaredConstructor().newInstance();
                if (operator.supports(config)) {
                    return operator;
                }
            } catch (Exception e) {
                // 忽略该算子，继续查找
            }
        }
        
        // Reached when no operator in either map accepted the config, including when both maps are
        // empty.
        throw new TransformException("OPERATOR_NOT_FOUND", 
                "No operator found supporting config type: " + config.getClass().getSimpleName());
    }
    
    /**
     * 移除算子注册
     * 
     * @param vertexType 顶点类型
     */
    public void unregisterOperator(VertexType vertexType) {
        operatorClasses.remove(vertexType);
    }
    
    /**
     * 移除自定义算子注册
     * 
     * @param operatorName 算子名称
     */
    public void unregisterCustomOperator(String operatorName) {
        customOperatorClasses.remove(operatorName);
    }
    
    /**
     * 清空所有注册的算子
     */
    public void clear() {
        // Clears the registrations for every caller, since all of them share this one instance.
        operatorClasses.clear();
        customOperatorClasses.clear();
    }
    
    /**
     * 获取所有注册的算子类
     * 
     * @return 算子类映射表
     */
    public Map<VertexType, Class<? extends TransformOperator>> getAllOperatorClasses() {
        // Returns a copy, so edits to the result leave the registry alone and later registrations
        // do not appear in it.
        return new HashMap<>(operatorClasses);
    }
    
    /**
     * 获取所有注册的自定义算子类
     * 
     * @return 自定义算子类映射表
     */
    public Map<String, Class<? extends TransformOperator>> getAllCustomOperatorClasses() {
        return new HashMap<>(customOperatorClasses);
    }
    
    /**
     * 检查指定顶点类型是否已注册算子
     * 
     * @param vertexType 顶点类型
     * @return 如果已注册返回true，否则返回false
     */
    public boolean isRegistered(VertexType vertexType) {
        // Checks only the vertex-type map; custom names are checked by isCustomRegistered.
        return operatorClasses.containsKey(vertexType);
    }
    
    /**
     * 检查指定自定义算子名称是否已注册
     * 
     * @param operatorName 算子名称
     * @return 如果已注册返回true，否则返回false
     */
    public boolean isCustomRegistered(String operatorName) {
        return customOperatorClasses.containsKey(operatorName);
    }
}
