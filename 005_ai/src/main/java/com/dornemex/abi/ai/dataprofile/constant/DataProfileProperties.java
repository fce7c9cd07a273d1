/*
 * Lists data profile settings, each pairing a configuration key with a default value, and reads
 * the current value through SystemPropertyUtil. The getter is chosen from the type of the default:
 * Boolean defaults use the boolean getters, Integer defaults use the int getters, and anything
 * else is read as a string. getProperty uses the plain getters and getTenantProperty uses the
 * tenant getters.
 */
package com.dornemex.abi.ai.dataprofile.constant;

import com.dornemex.abi.util.SystemPropertyUtil;

public enum DataProfileProperties {

    TABLE_PROFILE_BUILD_CONCURRENCY("abi.ai.dataprofile.table.build.concurrency", 5),
    TABLE_PROFILE_BUILD_RETRY_TIMES("abi.ai.dataprofile.table.build.retry.times", 2),
    TABLE_PROFILE_BUILD_RETRY_BACKOFF_MS("abi.ai.dataprofile.table.build.retry.backoff.ms", 1000),
    TABLE_PROFILE_LLM_CONNECT_TIMEOUT_MS("abi.ai.dataprofile.llm.connect.timeout.ms", 30000),
    TABLE_PROFILE_LLM_READ_TIMEOUT_MS("abi.ai.dataprofile.llm.read.timeout.ms", 600000),
    /**
     * Every default here is an Integer, so both readers return Integer values for each constant.
     * The millisecond defaults are a 1 s backoff, a 30 s connect timeout, a 10 min read timeout
     * and a 15 min total timeout.
     */
    TABLE_PROFILE_BUILD_TOTAL_TIMEOUT_MS("abi.ai.dataprofile.table.build.total.timeout.ms", 900000);

    private final String configKey;
    private final Object defaultValue;

    DataProfileProperties(String configKey, Object defaultValue) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigKey() {
        return configKey;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * T is inferred from the caller's target type through an unchecked cast, so assigning a result
     * from an Integer-default constant to an unrelated type fails with ClassCastException at the
     * assignment.
     */
    public <T> T getProperty() {
        if (defaultValue instanceof Boolean) {
            boolean def = (Boolean) defaultValue;
            return (T) Boolean.valueOf(SystemPropertyUtil.getBoolean(configKey, def));
        }
        if (defaultValue instanceof Integer) {
            int def = (Integer) defaultValue;
            return (T) Integer.valueOf(SystemPropertyUtil.getInt(configKey, def));
        }
        // A null default is passed on as a null fallback.
        String def = defaultValue != null ? defaultValue.toString() : null;
        return (T) SystemPropertyUtil.getString(configKey, def);
    }

    /**
     * Uses the same type dispatch as getProperty, but reads through the tenant getters.
     */
    public <T> T getTenantProperty() {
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
