/*
 * Reads configuration from JVM system properties, trimming values and treating blank ones as
 * unset. The typed getters parse on top of getString, and the SystemProperties variants take their
 * default from the property definition. The tenant methods only delegate to the same lookups.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.constants.SystemProperties;

/**
 * 读取配置（启动时配置文件的键已放入系统属性）。未配置、为空或不能解析时取默认值。
 * 本服务只有一个租户（abi.tenant.id），租户级配置即系统级配置。
 */
public class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        // A value of only spaces counts as unset and yields the default; " 30 " is returned as
        // "30".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static String getString(SystemProperties property) {
        return getString(property.getKey(), defaultOf(property));
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogUtil.warn("config " + key + " is not an integer: " + value);
            return defaultValue;
        }
    }

    public static int getInt(SystemProperties property) {
        String value = getString(property);
        try {
            // With no value and no default, this returns 0. A value that is not an integer is
            // logged and replaced by the parsed default.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogUtil.warn("config " + property.getKey() + " is not an integer: " + value);
            return Integer.parseInt(defaultOf(property));
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // parseBoolean gives true only for "true" in any case, so a set value such as "yes" or "1"
        // gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean getBoolean(SystemProperties property) {
        // An unset property with no default gives false.
        return Boolean.parseBoolean(getString(property));
    }

    public static String getTenantProperty(String key) {
        return getString(key, null);
    }

    public static String getTenantProperty(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public static int getTenantInt(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public static int getTenantInt(SystemProperties property) {
        return getInt(property);
    }

    public static boolean getTenantBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public static boolean getTenantBoolean(SystemProperties property) {
        return getBoolean(property);
    }

    private static String defaultOf(SystemProperties property) {
        Object defaultValue = property.getDefaultValue();
        return defaultValue == null ? null : defaultValue.toString();
    }
}
