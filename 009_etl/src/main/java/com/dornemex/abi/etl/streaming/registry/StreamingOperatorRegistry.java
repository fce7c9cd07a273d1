/*
 * Maps operator type names to operator classes in one process-wide registry and builds a fresh
 * instance on each lookup. Clients register classes, or instances whose class is recorded, and
 * getOperator instantiates them through a no-arg constructor; the other methods inspect or change
 * the map. The map is concurrent, so registration and lookup can happen on different threads.
 */
package com.dornemex.abi.etl.streaming.registry;

import com.dornemex.abi.etl.streaming.api.StreamingOperator;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流式算子注册表
 * 管理并提供对所有可用流式算子的访问
 * 
 * 注册存储算子类，而非实例，按需创建
 */
public class StreamingOperatorRegistry {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed registry to
     * other threads.
     */
    private static volatile StreamingOperatorRegistry instance;
    /**
     * Registering an existing type replaces its class; ConcurrentHashMap also rejects null keys
     * and values.
     */
    private final Map<String, Class<? extends StreamingOperator>> operatorClasses = new ConcurrentHashMap<>();
    
    private StreamingOperatorRegistry() {
        // 注册表保持为空，由客户端显式注册操作类
    }
    
    /**
     * 获取单例实例
     */
    public static StreamingOperatorRegistry getInstance() {
        if (instance == null) {
            synchronized (StreamingOperatorRegistry.class) {
                if (instance == null) {
                    instance = new StreamingOperatorRegistry();
                }
            }
        }
        return instance;
    }
    
    /**
     * 注册流式算子操作类
     * @param operatorType 算子类型标识
     * @param operatorClass 算子操作类
     */
    public void registerOperator(String operatorType, Class<? extends StreamingOperator> operatorClass) {
        // The blank check trims, but the key is stored untrimmed, so " csv " and "csv" are
        // separate entries.
        if (operatorType == null || operatorType.trim().isEmpty() || operatorClass == null) {
            throw new IllegalArgumentException("Operator type and operator class cannot be null or empty");
        }
        operatorClasses.put(operatorType, operatorClass);
    }
    
    /**
     * 注册流式算子实例（只记录其类）
     * @deprecated 建议使用 registerOperator(String, Class)
     * @param operatorType 算子类型标识
     * @param operator 算子实例
     */
    @Deprecated
    public void registerOperator(String operatorType, StreamingOperator operator) {
        if (operatorType == null || operatorType.trim().isEmpty() || operator == null) {
            throw new IllegalArgumentException("Operator type and operator cannot be null or empty");
        }
        // Only the runtime class is kept; the passed instance and its state are discarded, and
        // later lookups build new objects.
        operatorClasses.put(operatorType, operator.getClass());
    }
    
    /**
     * 根据类型获取流式算子
     * 每次调用都创建新实例
     * @param operatorType 算子类型
     * @return 算子实例
     * @throws StreamingException 如果算子不存在或实例化失败
     */
    public StreamingOperator getOperator(String operatorType) throws StreamingException {
        // A null type throws NullPointerException from the concurrent map instead of
        // OPERATOR_NOT_FOUND.
        Class<? extends StreamingOperator> operatorClass = operatorClasses.get(operatorType);
        if (operatorClass == null) {
            throw new StreamingException("OPERATOR_NOT_FOUND", 
                "No operator registered for type: " + operatorType);
        }
        
        try {
            // A missing or inaccessible no-arg constructor, or one that throws, becomes
            // OPERATOR_INSTANTIATION_ERROR; each success returns an unshared new object.
            return operatorClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new StreamingException("OPERATOR_INSTANTIATION_ERROR", 
                "Failed to create operator instance for type: " + operatorType + 
                ". Ensure the operator class has a public no-arg constructor.", e);
        }
    }
    
    /**
     * 检查算子是否已注册
     * @param operatorType 算子类型
     * @return 是否已注册
     */
    public boolean isRegistered(String operatorType) {
        return operatorClasses.containsKey(operatorType);
    }
    
    /**
     * 移除算子注册
     * @param operatorType 算子类型
     */
    public void unregisterOperator(String operatorType) {
        operatorClasses.remove(operatorType);
    }
    
    /**
     * 清空所有注册的算子
     */
    public void clear() {
        operatorClasses.clear();
    }
    
    /**
     * 获取所有注册的算子类
     * @return 算子类映射副本
     */
    public Map<String, Class<? extends StreamingOperator>> getAllOperatorClasses() {
        // A HashMap snapshot, so editing it never changes the registry.
        return new HashMap<>(operatorClasses);
    }
}
