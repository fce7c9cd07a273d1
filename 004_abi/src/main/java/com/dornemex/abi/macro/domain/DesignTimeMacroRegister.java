/*
 * Holds a single process-wide ICollectBizMetaSourceRefMacro in a static field; each registration
 * replaces the previous collector, and the getter returns null until one has been registered.
 */
package com.dornemex.abi.macro.domain;

/**
 * 设计时宏指令收集器注册类
 * 
 */
public class DesignTimeMacroRegister {
    
    /**
     * 宏指令收集接口实现类
     */
    private static ICollectBizMetaSourceRefMacro bizMetaSourceRefCollector;
    
    /**
     * 注册宏指令收集器接口实现类
     */
    public static void registBizMetaSourceRefCollector(ICollectBizMetaSourceRefMacro collector) {
        bizMetaSourceRefCollector = collector;
    }
    
    /**
     * 获取宏指令收集器接口的实现类
     */
    public static ICollectBizMetaSourceRefMacro getBizMetaSourceMacroRefCollector() {
        return bizMetaSourceRefCollector;
    }

}
