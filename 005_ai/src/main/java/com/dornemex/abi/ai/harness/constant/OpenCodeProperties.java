/*
 * Lists OpenCode settings, each pairing a configuration key with a default whose runtime type
 * decides how the value is read. getProperty reads system-level values and getTenantProperty reads
 * tenant-level ones, but both dispatch the same way: a Boolean default goes to the boolean reader,
 * an Integer default to the int reader, and anything else, including null, to the string reader.
 */
package com.dornemex.abi.ai.harness.constant;

import com.dornemex.abi.util.SystemPropertyUtil;

/**
 * OpenCode 配置项枚举
 */
public enum OpenCodeProperties {

    BASE_URL("abi.ai.opencode.baseurl", "http://localhost:4096"),

    /**
     * A null default reaches the string branch with a null fallback, so the result depends on what
     * the string reader returns for an unset key.
     */
    OPENCODE_ADMIN_URL("abi.ai.opencode.admin.url", null),

    OPENCODE_ADMIN_TOKEN("abi.ai.opencode.admin.token", null),

    USERNAME("abi.ai.opencode.username", null),

    PASSWORD("abi.ai.opencode.password", null),

    WORK_DIR("abi.ai.opencode.work.dir", "/var/data/QingStorage/OpenCode/workspace"),

    // ======== 配置项：内嵌模式 ========
    EMBEDDED_ENABLED("abi.ai.opencode.embedded.enabled", false),

    /**
     * Integer default, so getProperty returns an Integer read as an int; changing it to the string
     * "4096" would make callers receive a String instead.
     */
    EMBEDDED_PORT("abi.ai.opencode.embedded.port", 4096),

    EMBEDDED_LOG_LEVEL("abi.ai.opencode.embedded.log.level", "WARN"),

    EMBEDDED_TOOL_ENV("abi.ai.opencode.embedded.tool.env", null),

    EMBEDDED_CONFIG("abi.ai.opencode.embedded.config", null),

    EMBEDDED_CONFIG_DIR("abi.ai.opencode.embedded.config.dir", "/var/data/QingStorage/OpenCode/config"),

    EMBEDDED_CONFIG_REMOTE_URL("abi.ai.opencode.embedded.config.remote.url", null),

    EMBEDDED_CONFIG_REMOTE_HEADER("abi.ai.opencode.embedded.config.remote.header", null),

    EMBEDDED_CONFIG_REMOTE_INNER_PATH("abi.ai.opencode.embedded.config.remote.innerpath", null),

    EMBEDDED_DATA_DIR("abi.ai.opencode.embedded.data.dir", "/var/data/QingStorage/OpenCode/data"),

    EMBEDDED_CACHE_DIR("abi.ai.opencode.embedded.cache.dir", "/var/data/QingStorage/OpenCode/cache"),

    // 默认启用 Toon 响应格式转换
    OPENAPI_TOON_RESPONSE_ENABLED("abi.ai.openapi.toon.response.enabled", true),

    // OpenCode 内嵌实例自动重启
    EMBEDDED_AUTO_RESTART("abi.ai.opencode.embedded.auto.restart", true),

    EMBEDDED_BINARY("abi.ai.opencode.embedded.binary", null),

    SHIFT_KEY("abi.ai.opencode.embedded.shiftkey", "abi-opencode"),
    ;

    private final String configKey;
    private final Object defaultValue;

    OpenCodeProperties(String configKey, Object defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * 按默认值类型获取配置值
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty() {
        // The generic return is an unchecked cast, so a caller writing String p =
        // EMBEDDED_PORT.getProperty() compiles but throws ClassCastException at that assignment.
        if (defaultValue instanceof Boolean) {
            boolean def = (Boolean) defaultValue;
            return (T) Boolean.valueOf(SystemPropertyUtil.getBoolean(configKey, def));
        }
        if (defaultValue instanceof Integer) {
            int def = (Integer) defaultValue;
            return (T) Integer.valueOf(SystemPropertyUtil.getInt(configKey, def));
        }
        // Any default that is neither Boolean nor Integer is converted with toString, so BASE_URL
        // passes its string default as the fallback.
        String def = defaultValue != null ? defaultValue.toString() : null;
        return (T) SystemPropertyUtil.getString(configKey, def);
    }

    /**
     * 按默认值类型获取租户级配置值
     */
    @SuppressWarnings("unchecked")
    public <T> T getTenantProperty() {
        // Same type dispatch as getProperty, but each branch calls the tenant reader, so a
        // default's type decides the return type on both paths.
        if (defaultValue instanceof Boolean) {
            boolean def = (Boolean) defaultValue;
            return (T) Boolean.valueOf(SystemPropertyUtil.getTenantBoolean(configKey, def));
        }
        if (defaultValue instanceof Integer) {
            int def = (Integer) defaultValue;
            return (T) Integer.valueOf(SystemPropertyUtil.getTenantInt(configKey, def));
        }
        String def = defaultValue != null ? defaultValue.toString() : null;
        return (T) SystemPropertyUtil.getTenantProperty(configKey, def);
    }
}
