/*
 * Reads configuration from JVM system properties; an absent key gives null.
 */
package com.dornemex.abi.lightapp.util;

/**
 * 读取配置：启动时配置文件的键已放入系统属性
 */
public class SystemPropertyUtil {

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
